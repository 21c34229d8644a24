// Stand-in for the MOGA controller SDK's StateEvent (not served by any registry here).
package com.bda.controller;

public class StateEvent {
}
