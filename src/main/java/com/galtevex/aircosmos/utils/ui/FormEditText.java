/*
 * An EditText that checks its own text against two optional rules, set through setMandatory and
 * setIsEmail. validate(boolean) tests the mandatory rule first and the email rule second, and
 * either shows a message from string resources or clears the error. Losing focus runs it with
 * messages shown, isValid runs it without them, and the static validate runs it with messages on
 * each direct FormEditText child of a layout.
 */
package com.galtevex.aircosmos.utils.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.galtevex.aircosmos.R;

public class FormEditText extends EditText {
    private boolean _isEmail = false;
    private boolean _isMandatory = false;
    
    public FormEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FormEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormEditText(Context context) {
        super(context);
    }

    // ==============
    // VALIDATION
    // ==============

    private boolean isEmailValid() {
        // Empty text fails here before the pattern runs, so an empty field with email checking on
        // gets the email message even when it is not mandatory.
        return isEmpty() ? false : Patterns.EMAIL_ADDRESS.matcher(getText()).matches();
    }

    private boolean isEmpty() {
        return getText() == null || getText().toString().isEmpty();
    }

    /**
     * The mandatory check comes first, so an empty mandatory email field shows only the mandatory
     * message. When both rules pass, the error is cleared even if setError is false.
     */
    private boolean validate(boolean setError) {
        boolean isValid = true;
        if(_isMandatory && isEmpty()) {
            isValid = false;
            if(setError) {
                setError(getContext().getString(R.string.form_field_mandatory));
            }
        }
        else if(_isEmail && !isEmailValid()) {
            isValid = false;
            if(setError) {
                setError(getContext().getString(R.string.form_field_email));
            }
        }
        else {
            setError(null);
        }
        
        return isValid;
    }

    public boolean isValid() {
        return validate(false);
    }
    
    public void setIsEmail(boolean isEmail) {
        _isEmail = isEmail;
    }
    
    public void setMandatory(boolean isMandatory) {
        _isMandatory = isMandatory;
    }
    
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Messages appear only when focus leaves the field, and this happens before the superclass
        // handles the change.
        if(!focused) {
            validate(true);
        }
        super.onFocusChanged(focused, direction, previouslyFocusedRect);        
    }
    
    /**
     * Static method to validate an entire parent view (normally a LinearLayout or RelativeLayout)
     * @param formView the parent view whose direct FormEditText children are validated
     * @return true if all the FormEditText fields are valid
     */
    public static boolean validate(ViewGroup formView) {
        boolean isValid = true;
        // The loop does not stop at the first failure, so every invalid field shows its message.
        // Fields inside nested layouts are not checked.
        for(int i=0; i<formView.getChildCount(); i++) {
            View v = formView.getChildAt(i);
            if((v instanceof FormEditText) && !((FormEditText)v).validate(true)) {
                isValid = false;
            }
        }        
        return isValid;
    }
}
