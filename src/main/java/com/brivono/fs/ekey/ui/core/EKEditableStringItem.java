package com.brivono.fs.ekey.ui.core;

import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.ui.widgets.EKEditText;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uu.toolbox.core.UUObjectDelegate;
import uu.toolbox.core.UUString;
import uu.toolbox.core.l;

/**
 * List row holding an editable string. editValue follows the text box, and originalValue is the
 * baseline for hasValueChanged. A null initial text becomes "".
 */
public class EKEditableStringItem extends EKListLabelValueItem implements EKListEditableItem
{
	// Private Fields
	private String originalValue;
	private String editValue;
	/**
	 * A value of 0 or less keeps the input type from the layout.
	 */
	private int inputType;
	/**
	 * A value of 0 or less adds no length filter.
	 */
	private int maxLength;
	/**
	 * Null allows any character.
	 */
	private String allowedChars;
	private String inputHint;
	private UUObjectDelegate<String> valueListener;
	private Pattern validationPattern;
	/**
	 * -1 means unset. setupView then uses inputHint, or an empty hint when that is empty too.
	 */
	private int inputHintResourceId = -1;
	/**
	 * -1 removes any start drawable on bind.
	 */
	private int inputStartDrawableResourceId = -1;
	private EKEditText inputView;
	private UUObjectDelegate<String> editorActionListener;

	//----------------------------------------------------------------------------------------------------------------
	// Constructors
	//----------------------------------------------------------------------------------------------------------------

	public EKEditableStringItem(int layoutId, int labelId, @Nullable String labelText, int inputType, int maxLength, @Nullable String allowedChars, @Nullable UUObjectDelegate<String> textChanged)
	{
		// Call default constructor
		super(layoutId, labelId, labelText, () ->
		{
			// Do nothing
		});

		// Init
		initFields(labelText, inputType, maxLength, allowedChars, textChanged);
	}

	/**
	 * In this overload initialText seeds originalValue and editValue. In the labelId overloads
	 * labelText does.
	 */
	public EKEditableStringItem(int layoutId, String label, @Nullable String initialText, int inputType, int maxLength, @Nullable String allowedChars, @Nullable UUObjectDelegate<String> textChanged)
	{
		// Call default constructor
		super(layoutId, label, initialText, () ->
		{
			// Do nothing
		});

		// Init
		initFields(initialText, inputType, maxLength, allowedChars, textChanged);
	}

	/**
	 * Uses the default editable_listing_detail_item layout.
	 */
	public EKEditableStringItem(int labelId, @Nullable String labelText, int inputType, int maxLength, @Nullable String allowedChars, @Nullable UUObjectDelegate<String> textChanged)
	{
		// Call constructor
		this(R.layout.editable_listing_detail_item, labelId, labelText, inputType, maxLength, allowedChars, textChanged);
	}

	public EKEditableStringItem(int layoutId, int labelId, @Nullable String labelText, int inputType, int maxLength, @Nullable String allowedChars, @Nullable UUObjectDelegate<String> textChanged, @Nullable UUObjectDelegate<String> editorActionListener)
	{
		// Call default constructor
		super(layoutId, labelId, labelText, () -> {});

		// Init
		initFields(labelText, inputType, maxLength, allowedChars, textChanged);
		// Only this overload sets editorActionListener, so only its items react to the Done
		// action.
		this.editorActionListener = editorActionListener;
	}
	

	//----------------------------------------------------------------------------------------------------------------
	// Private Methods
	//----------------------------------------------------------------------------------------------------------------

	private void removeTextWatcher()
	{
		// Has view?
		if (inputView != null)
		{
			// Remove the watcher stored in the tag
			Object tag = inputView.getTag();
			// The watcher is kept in the view tag, so one left on a reused view is removed before
			// the next watcher is added.
			if (tag instanceof TextWatcher)
			{
				inputView.removeTextChangedListener((TextWatcher) tag);
			}
		}
	}

	private void initFields(@Nullable String initialText, int inputType, int maxLength, @Nullable String allowedChars, @Nullable UUObjectDelegate<String> textListener)
	{
		// Initial text ok?
		if (initialText == null)
		{
			// Use empty string
			initialText = "";
		}

		// Save field
		this.originalValue = initialText;
		this.editValue = initialText;
		this.valueListener = textListener;
		this.inputType = inputType;
		this.maxLength = maxLength;
		this.allowedChars = allowedChars;
	}

	/**
	 * If any inserted character is missing from allowedChars, returning "" drops the whole
	 * insertion, and returning null keeps it unchanged. With allowedChars "0123456789", pasting
	 * "12a" inserts nothing.
	 */
	private CharSequence filterCharacters(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
	{
		// Go through all characters to be inserted
		for (int i = start; i < end; i++)
		{
			// Is the character in the dictionary?
			int pos = allowedChars.indexOf(source.charAt(i));

			// Not allowed?
			if (pos == -1)
			{
				// Return an empty string to discard the text
				return "";
			}
		}

		// Ok to go with default behavior
		return null;
	}
	// Returns false so that default processing of the action still happens
	private boolean onEditorAction(TextView view, int actionId, KeyEvent event)
	{
		// Done? Clear focus and notify the listener
		if (actionId == EditorInfo.IME_ACTION_DONE)
		{
			inputView.clearFocus();
			// The listener gets "", not the text. Use getEditText for the value.
			l.b(editorActionListener, "");
		}
		return false;
	}

	//----------------------------------------------------------------------------------------------------------------
	// EKListEditableItem Implementation
	//----------------------------------------------------------------------------------------------------------------

	@Override
	public void dataSaved()
	{
		// After a save, hasValueChanged is false until the next edit.
		originalValue = editValue;
	}

	public String getEditText()
	{
		// Return string
		return editValue;
	}

	public EKEditText getInputView()
	{
		// Return view
		return inputView;
	}

	/**
	 * matches() needs the whole text to fit the pattern, not just part of it. With no pattern even
	 * empty text is valid.
	 */
	@Override
	public boolean hasValidInput()
	{
		// Has a pattern to verify?
		if (validationPattern == null)
		{
			// No pattern, anything is ok
			return true;
		}
		else if (editValue == null)
		{
			// Null will never match
			return false;
		}
		else
		{
			// Check for validation
			Matcher m = validationPattern.matcher(editValue);
			return m.matches();
		}
	}

	/**
	 * originalValue can be replaced by setOriginalValue without touching the text box.
	 */
	@Override
	public boolean hasValueChanged()
	{
		// Return true if value has changed
		return !UUString.areEqual(editValue, originalValue);
	}


	//----------------------------------------------------------------------------------------------------------------
	// Public Methods
	//----------------------------------------------------------------------------------------------------------------

	/**
	 * Requests focus for the string input.
	 */
	public void requestFocus()
	{
		// Has view?
		if (inputView != null)
		{
			// Request focus
			inputView.requestFocus();
		}
	}

	/**
	 * Sets the hint text for the string input.
	 *
	 * @param hintResourceId Resource ID of the hint.
	 */
	public void setInputHintResourceId(int hintResourceId)
	{
		// Set field
		inputHintResourceId = hintResourceId;
	}

	/**
	 * Sets the hint text for the string input.
	 *
	 * @param hint Hint.
	 */
	public void setInputHintText(String hint)
	{
		// Set field
		inputHint = hint;
	}

	/**
	 * Sets the drawable shown at the start of the input box.
	 *
	 * @param drawableResourceId Resource ID of the drawable.
	 */
	public void setInputStartDrawable(int drawableResourceId)
	{
		// Set field
		inputStartDrawableResourceId = drawableResourceId;
	}

	/**
	 * Sets the listener that is called when the text changes.
	 *
	 * @param valueListener Listener for input events.
	 */
	public void setListener(@Nullable UUObjectDelegate<String> valueListener)
	{
		// Replace listener
		this.valueListener = valueListener;
	}

	/**
	 * Sets the original string value of the input (doesn't trigger a listener).
	 *
	 * @param originalValue value to set.
	 */
	public void setOriginalValue(@Nullable String originalValue)
	{
		// Replace value
		this.originalValue = originalValue;
	}

	/**
	 * Sets a Regex validation pattern for the entered text. Call {@link #hasValidInput()} to see if the
	 * input matches this pattern.
	 *
	 * @param pattern The Regex pattern that the input is validated against.
	 */
	public void setTextValidationRegexPattern(Pattern pattern)
	{
		// Set field
		validationPattern = pattern;
	}


	//----------------------------------------------------------------------------------------------------------------
	// EKListLabelValueItem Overrides
	//----------------------------------------------------------------------------------------------------------------

	@Override
	protected void setupView(View view)
	{
		// Get input view
		inputView = (EKEditText) view.findViewById(R.id.value);

		// Remove previous text watcher
		removeTextWatcher();

		// Call super
		super.setupView(view);

		// Update the value
		updateValue();

		// Is there an input type?
		if (inputType > 0)
		{
			// Use value
			inputView.setInputType(inputType);
		}

		// Update hint?
		if (inputHintResourceId != -1)
		{
			// Replace hint
			inputView.setHint(inputHintResourceId);
		}
		else if (UUString.isNotEmpty(inputHint))
		{
			// Replace hint
			inputView.setHint(inputHint);
		}
		else
		{
			// Empty hint
			inputView.setHint("");
		}

		// Replace input start drawable?
		if (inputStartDrawableResourceId == -1)
		{
			// Remove it
			inputView.setDynamicStartDrawable(null);
		}
		else
		{
			// Replace it
			inputView.setDynamicStartDrawable(view.getResources().getDrawable(inputStartDrawableResourceId));
		}

		// Build input filters
		ArrayList<InputFilter> filters = new ArrayList<InputFilter>();

		// Limit length?
		if (maxLength > 0)
		{
			// Add filter
			filters.add(new InputFilter.LengthFilter(maxLength));
		}

		// Limit allowed characters?
		if (allowedChars != null)
		{
			// Add filter 
			filters.add((source, start, end, dest, dstart, dend) -> filterCharacters(source, start, end, dest, dstart, dend));
		}

		// Replace filters
		InputFilter[] filterArray = filters.toArray(new InputFilter[filters.size()]);
		// This replaces any filters from the layout or an earlier bind. With no limits the array
		// is empty and all filters are cleared.
		inputView.setFilters(filterArray);

		// Listener active?
		if (valueListener != null)
		{
			// Watch for text changes
			TextWatcher textWatcher = new TextWatcher()
			{
				@Override
				public void afterTextChanged(Editable s)
				{
					// Nothing
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
					// Nothing
				}

				// editValue follows typing only through this watcher. With no valueListener no
				// watcher is added, and editValue keeps its initial text.
				@Override
				public void onTextChanged(CharSequence newText, int start, int before, int count)
				{
					// Set value
					editValue = newText.toString();

					// Call listener
					l.b(valueListener, editValue);
				}
			};

			// Set tag for future removal and listen to changes
			inputView.setTag(textWatcher);
			// The watcher is attached only after updateValue has set the text, so binding never
			// reports the initial text to valueListener.
			inputView.addTextChangedListener(textWatcher);
		}
		if (editorActionListener != null)
		{
			// Watch for action events
			inputView.setOnEditorActionListener((textView, actionId, keyEvent) -> EKEditableStringItem.this.onEditorAction(textView, actionId, keyEvent));
		}
		else
		{
			// Drop any action listener left on a reused view
			inputView.setOnEditorActionListener(null);
		}
	}

	/**
	 * Called from setupView before the new watcher is attached, so setting the text here fires no
	 * listener of this item.
	 */
	@Override
	protected void updateValue()
	{
		// Has view?
		if (inputView != null)
		{
			// Using latest value?
			if (editValue != null)
			{
				// Use latest value
				inputView.setText(editValue);
			}
			else if (originalValue != null)
			{
				// Revert back
				inputView.setText(originalValue);
			}
			else
			{
				// Empty
				inputView.setText("");
			}
		}
	}
}
