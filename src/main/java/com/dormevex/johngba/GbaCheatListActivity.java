/*
 * Provides the add/edit dialog for Game Boy Advance cheats and turns whatever the user typed into
 * a canonical code string before storing it. The code is first normalized into one entry per line.
 * Each line is then reformatted to the chosen format and checked with GbaEngine.isValidCheatCode.
 * When the user picks no format (spinner index 0), convertAnyType tries the detected format first
 * and then every other one. The cheatType field is shared state: the dialog seeds it from the
 * existing code, the spinner listener updates it, and the OK handler reads it.
 */
package com.dormevex.johngba;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.dormevex.common.CheatListActivity;
import com.dormevex.common.EmuCheat;
import com.dormevex.engine.GbaEngine;
import com.solvivan.gba.gameboyadvancedemulator.R;

public class GbaCheatListActivity extends CheatListActivity {
	@Override
	protected void showCheatDialog(EmuCheat.CheatCode cheat) {
		AlertDialog.Builder builder;

		// The same inflated layout supplies the name, code and type widgets that the OK handler
		// reads later through the final locals.
		LinearLayout ll = (LinearLayout)LayoutInflater.from(GbaCheatListActivity.this).inflate(R.layout.cheat_dialog_gba, null);
		final EditText etName = ll.findViewById(R.id.editTextCheatName);
		final EditText etCode = ll.findViewById(R.id.editTextCheatCode);
		Spinner spinner = ll.findViewById(R.id.spinnerType);
		// The field is reset on every dialog open so a previous dialog's choice does not carry
		// over to a new cheat.
		cheatType = 0;

		etName.setText(R.string.title_new_cheat_code);
		if(cheat != null) {
			if(cheat.name != null) etName.setText(cheat.name);
			if(cheat.code != null) {
				etCode.setText(cheat.code);
				// Preselects the spinner by guessing the format of the stored code, for example
				// "12345678 1234" (13 chars with a space) gives index 4.
				cheatType = detectCodeType(cheat.code);
			}
		}
		etName.selectAll();

		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(GbaCheatListActivity.this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.title_array_cheat_code_type));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				cheatType = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				cheatType = 0;
			}			
		});
		// Applied after the listener is attached, so the listener also records the preselected
		// index.
		spinner.setSelection(cheatType);

		builder = new AlertDialog.Builder(this);
		builder.setView(ll);
		builder.setTitle(cheat == null ? R.string.menu_add : R.string.menu_edit);
		// Buttons get null listeners here and real ones after show(), so pressing OK on invalid
		// input leaves the dialog open instead of auto-dismissing it.
		builder.setPositiveButton(R.string.button_ok, null);
		builder.setNeutralButton(R.string.menu_help, null);
		builder.setNegativeButton(R.string.button_cancel, null);
		final AlertDialog dialog = builder.show();

		Button buttonOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code;
				String name = etName.getText().toString();
				String codeShort = etCode.getText().toString();

				// Index 0 means no explicit format, so every format is tried; otherwise only the
				// chosen one is tried, with an error toast on failure.
				if(cheatType == 0) code = convertAnyType(codeShort);
				else code = convertToType(cheatType, codeShort, true);

				if(code != null) {
					// Editing mutates the existing entry in place, so only a refresh of the
					// adapter is needed.
					if(cheat != null) {
						cheat.name = name;
						cheat.code = code;
						cheatAdapter.notifyDataSetChanged();
					} else {
						if(emuCheat.addCheat(name, code, true)) {
							// Takes the new cheat as the last entry, so its index matches its list
							// row for the check mark below.
							int i = emuCheat.getCount() - 1;
							EmuCheat.CheatCode cc = emuCheat.getCheat(i);
							cheatAdapter.add(cc);
							cheatAdapter.notifyDataSetChanged();
							if(cc.enabled) {
								ListView lv = findViewById(R.id.listView_cheat);
								lv.setItemChecked(i, true);
							}
						} else {
							Toast.makeText(GbaCheatListActivity.this, R.string.msg_error_add_cheat, Toast.LENGTH_SHORT).show();
							// Returns without dismissing, so the user can correct the entry and
							// retry.
							return;
						}
					}
					dialog.dismiss();
				}
			}
		});
		Button buttonHelp = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		buttonHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHelp();
			}
		});
	}

	// ______________________________________ CHEAT CODE TYPE CONVERSION FUNCTIONS ______________________________________

	private int cheatType = 0;

	// guesses the code format from the first line; the result is the spinner index, 0 if unknown
	private static int detectCodeType(String code) {
		// Only the first line decides the type: under 9 chars gives 0, a colon gives 1, a space
		// with length 13 or 17 gives 4 or 3, and length 16 gives 2.
		String[] lines = code.split("\n");
		if(lines == null || lines.length == 0) return 0;
		String line = lines[0];
		if(line.length() < 9) return 0;
		if(line.contains(":")) return 1;
		if(line.contains(" ")) {
			int len = line.length();
			if(len == 13) return 4;
			if(len == 17) return 3;
		}
		if(line.length() == 16) return 2;
		return 0;
	}

	// SM XXXXXXXX YYYYYYYY
	// SM XXXXXXXX YYYYYYYY\nSM XXXXXXXX YYYYYYYY
	// SM:XXXXXXXX YYYYYYYY\nSM:XXXXXXXX YYYYYYYY\r\nXX:XXXX XX:XXXX
	// XXXXXXXXYYYYYYYY\r\nXXXXXXXXYYYYYYY\n\r\nXXXXXXXXYYYYYYY
	private static String normalizeCode(String code) {
		int i;
		String tokens = "", result = "";
		// Splits on spaces and line breaks into one token per line, then rebuilds entries. For
		// example "12345678 abcd" gives tokens "12345678" and "ABCD", and because the first is
		// under 9 chars it becomes "12345678 ABCD".
		String[] lines = code.trim().toUpperCase().split("\n");

		for(String line : lines) {
			line = line.replace("\r", "");
			String[] list = line.split(" ");
			for(i = 0; i < list.length; i++) {
				if(list[i].length() == 0) continue;
				tokens += list[i] + "\n";
			}
		}
		lines = tokens.split("\n");
		for(i = 0; i < lines.length; i++) {
			if(lines[i].length() == 0) continue;
			if(lines[i].length() < 9) {
				// a short token is joined with the following one on the same line
				if(result.length() != 0) result += "\n";
				result += lines[i];
				if(i + 1 < lines.length) result += " " + lines[i + 1];
				i++;
			} else {
				if(result.length() != 0) result += "\n";
				result += lines[i];
			}
		}
		return result;
	}
	
	/**
	 * Keeps only 0-9 and upper-case A-F, which is why callers pass text that normalizeCode has
	 * already upper-cased.
	 */
	private static String stripNonHex(String code) {
		String dst = "";
		for(int i = 0; i < code.length(); i++) {
			switch(code.charAt(i)) {
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				break;
			case 'A':
			case 'B':
			case 'C':
			case 'D':
			case 'E':
			case 'F':
				break;
			default:
				continue;
			}
			dst += code.charAt(i);
		}
		return dst.trim();
	}
	
	/**
	 * Needs exactly 12 hex digits: "12345678ABCD" becomes "12345678 ABCD".
	 */
	private static String formatSpaced12(String code) {
		code = stripNonHex(code);
		if(code.length() != 12) return null;
		return code.substring(0, 8) + " " + code.substring(8);
	}

	private static String validateRaw16(String code) {
		code = stripNonHex(code);
		if(code.length() != 16) return null;
		return code;
	}

	private static String formatSpaced16(String code) {
		code = stripNonHex(code);
		if(code.length() != 16) return null;
		return code.substring(0, 8) + " " + code.substring(8);
	}
	
	private static String formatColon(String code) {
		code = stripNonHex(code);
		int len = code.length();
		// Accepts 10, 12 or 16 hex digits and puts a colon after the eighth, for example
		// "12345678ABCD" becomes "12345678:ABCD".
		if(len != 10 && len != 12 && len != 16) return null;
		return code.substring(0, 8) + ":" + code.substring(8);
	}

	// tries the detected format first, then every other format
	public String convertAnyType(String code) {
		int code_type;

		code_type = detectCodeType(code);
		if(code_type != 0) {
			// Errors are suppressed for each attempt so only the single generic toast below
			// appears when every format fails.
			String dst = convertToType(code_type, code, false);
			if(dst != null) return dst;
		}
		if(code_type != 3) {
			String dst = convertToType(3, code, false);
			if(dst != null) return dst;
		}
		if(code_type != 2) {
			String dst = convertToType(2, code, false);
			if(dst != null) return dst;
		}
		if(code_type != 4) {
			String dst = convertToType(4, code, false);
			if(dst != null) return dst;
		}
		if(code_type != 1) {
			String dst = convertToType(1, code, false);
			if(dst != null) return dst;
		}

		Toast.makeText(this, getResources().getString(R.string.msg_error_invalid_cheat_code2), Toast.LENGTH_SHORT).show();
		return null;
	}

	public String convertToType(int code_type, String code, boolean show_error) {
		String dst = "";
		if(code_type == 0) return null;
		code = normalizeCode(code);
		String[] lines = code.split("\n");
		if(lines.length == 0) return null;

		// Blank lines are skipped. A single bad line rejects the whole code, so a partial result
		// is never returned.
		for(String line : lines) {
			line = line.trim();
			if(line.length() == 0) continue;
			switch(code_type) {
			case 1:
				line = formatColon(line);
				break;
			case 2:
				line = validateRaw16(line);
				break;
			case 3:
				line = formatSpaced16(line);
				break;
			case 4:
				line = formatSpaced12(line);
				break;
			default:
				return null;
			}
			if(line == null) {
				if(show_error) Toast.makeText(this, getResources().getString(R.string.msg_error_invalid_cheat_code), Toast.LENGTH_SHORT).show();
				return null;
			}
			if(!GbaEngine.isValidCheatCode(line)) {
				if(show_error) Toast.makeText(this, getResources().getString(R.string.msg_error_invalid_cheat_code), Toast.LENGTH_SHORT).show();
				return null;
			}
			// Valid lines are rejoined with newlines in their input order.
			if(dst.length() != 0) dst += "\n";
			dst += line;
		}
		return dst;
	}
}
