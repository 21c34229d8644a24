// Stand-in for the MOGA controller SDK's MotionEvent (not served by any registry here).
package com.bda.controller;

public class MotionEvent {
}
