/*
 * The key listener of the input dialog's field: setFilter(style) chooses what the field takes by
 * the dialog's style. The low 16 bits pick the kind of text (0 any, 1 e-mail address, 2 whole
 * number, 3 phone number, 4 URL, 5 decimal number) and bit 16 hides the text as a password, the
 * input constraints of the handset text fields the engine's scripts were written for. Keys go to
 * the platform's listener for that kind.
 */
package unnamed;

import android.text.Editable;
import android.text.InputType;
import android.text.method.DialerKeyListener;
import android.text.method.DigitsKeyListener;
import android.text.method.KeyListener;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.view.View;

import com.Lanberia.Moorhuhn.Moorhuhn;

public class KeyFilter implements KeyListener {

    private KeyListener keys = TextKeyListener.getInstance();
    private int inputType = InputType.TYPE_CLASS_TEXT;

    public KeyFilter(Moorhuhn activity) {
    }

    public void setFilter(int style) {
        boolean password = (style & 0x10000) != 0;
        switch (style & 0xFFFF) {
            case 1:
                keys = TextKeyListener.getInstance();
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
            case 2:
                keys = DigitsKeyListener.getInstance(true, false);
                inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
                break;
            case 3:
                keys = DialerKeyListener.getInstance();
                inputType = InputType.TYPE_CLASS_PHONE;
                break;
            case 4:
                keys = TextKeyListener.getInstance();
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
                break;
            case 5:
                keys = DigitsKeyListener.getInstance(true, true);
                inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                break;
            default:
                keys = TextKeyListener.getInstance();
                inputType = InputType.TYPE_CLASS_TEXT;
                break;
        }
        if (password) {
            inputType = (inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER
                    ? inputType | InputType.TYPE_NUMBER_VARIATION_PASSWORD
                    : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }
    }

    public int getInputType() {
        return inputType;
    }

    public boolean onKeyDown(View view, Editable text, int keyCode, KeyEvent event) {
        return keys.onKeyDown(view, text, keyCode, event);
    }

    public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event) {
        return keys.onKeyUp(view, text, keyCode, event);
    }

    public boolean onKeyOther(View view, Editable text, KeyEvent event) {
        return keys.onKeyOther(view, text, event);
    }

    public void clearMetaKeyState(View view, Editable content, int states) {
        keys.clearMetaKeyState(view, content, states);
    }
}
