/*
 * On every change to the message field, replaces typed emoticons with images when emoticons are
 * on, then refreshes the character counter.
 */
package pl.elroza.free;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.regex.Matcher;

final class MessageTextWatcher implements TextWatcher {
	final ElroZa activity;
	
	MessageTextWatcher(ElroZa a) {
		activity = a;
	}
	
	public final void afterTextChanged(Editable s) { }

	public final void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		// FillFieldsListener raises suppressWatcher while it sets text that already has images, so
		// those changes skip replacement.
		if (ElroZa.emoticonsEnabled && !activity.suppressWatcher) {
	        Matcher m = ElroZa.emoticonPattern.matcher(s);
	        if(m.find()) {
	        	ElroZa.replaceEmoticons(activity);
	        }
		}
		// Runs on every change, including suppressed ones.
		activity.updateCharCounter();
	}	
}
