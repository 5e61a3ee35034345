package com.pelnedor.android.branchswitch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelnedor.android.immortalis.MainActivity;
import com.pelnedor.android.immortalis.lib.R;

/**
 * Allows dynamic switching between different server hosts and branches.
 * 
 */
public class BranchSwitchActivity extends Activity
{
	/**
	 * Intent extra keys for the host, branch and environment chosen here, plus a flag marking that
	 * the start came from this screen.
	 */
	public static final String EXTRA_RETURN_FROM_BRANCH_SWITCH = 
			"com.pelnedor.android.branchswitch.EXTRA_RETURN_FROM_BRANCH_SWITCH";
	public static final String EXTRA_HOST = "com.pelnedor.android.branchswitch.HOST";
	public static final String EXTRA_BRANCH = "com.pelnedor.android.branchswitch.BRANCH";
	public static final String EXTRA_ENVIRONMENT = "com.pelnedor.android.branchswitch.ENVIRONMENT";
	
	public static final String DEV_URL = "192.168.173.179";
	public static final String TEST_URL_EN = "imm-test.gamehost.example";
	public static final String TEST_URL_FR = "immfr-test.gamehost.example";
	public static final String GAME = "imm";
	
	public static final String SELECTED_HOST = "com.pelnedor.android.branchswitch.SELECTED_HOST";
	public static final String SELECTED_BRANCH = "com.pelnedor.android.branchswitch.SELECTED_BRANCH";
	public static final String SELECTED_ENVIRONMENT = "com.pelnedor.android.branchswitch.SELECTED_ENVIORONMENT";
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_branch_switch);
	
		// Both text fields get an Enter handler that closes the soft keyboard.
		hideKeyboard(R.id.text_host);
		hideKeyboard(R.id.text_branch);
	}
	
	/**
	 * 
	 * @param textFieldId text field id for the pop-up keyboard that we will need to handle enter for
	 */
	private void hideKeyboard(int textFieldId)
	{
		EditText text = (EditText)  findViewById(textFieldId);
		
		text.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean actionHandled = false;
				
				// Only hardware-style Enter key events are handled; IME actions arrive with a null
				// event and fall through to default handling by returning false.
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) 
				{
					
					InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					in.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
					
					actionHandled = true;
				}
				
				return actionHandled;
			}
		});
	}
	
	/**
	 * Click handler for the environment radio buttons; the view must be a RadioButton or the cast
	 * fails.
	 */
	public void switchBranchEnvironment(View view)
	{		
		// Is the button now checked?
	    boolean checked = ((RadioButton) view).isChecked();
	    
	    // grab the text fields and radio groups
	    EditText text_host = (EditText) findViewById(R.id.text_host);
	    EditText text_branch = (EditText) findViewById(R.id.text_branch);
	    RadioGroup group_lang = (RadioGroup) findViewById(R.id.radio_lang);
	    
	    // ids of the clicked environment and the selected language
	    int env_id = view.getId();
	    int lang_id = group_lang.getCheckedRadioButtonId();
	    // Check which radio button was clicked and figure out what text to show
	    String url = getUrl(env_id, lang_id);
	    // The host changes only when the button ends up checked, but the branch below is reset on
	    // every click.
	    if (checked)
	    {
	        // Show the host for the selected environment
	    	text_host.setText(url);
	    }
	    
	    // initialize branch by environment selection
		if (env_id == R.id.qa)
		{
			text_branch.setText("releases/active");
		}
		else if (env_id == R.id.test)
		{
			text_branch.setText("");
		}
		else if (env_id == R.id.dev)
		{
			text_branch.setText("trunk");	
		}
	}
	
	/**
	 * Click handler for the language radio buttons; it rebuilds the host from the clicked language
	 * and the current environment.
	 */
	public void switchBranchLanguage(View view)
	{
		// Is the button now checked?
	    boolean checked = ((RadioButton) view).isChecked();
	    
	    // grab the text fields and radio groups
	    EditText text_host = (EditText) findViewById(R.id.text_host);
	    RadioGroup group_env = (RadioGroup) findViewById(R.id.radio_env);
	    
	    // ids of the clicked language and the selected environment
	    int lang_id = view.getId();
	    int env_id = group_env.getCheckedRadioButtonId();
	    // Check which radio button was clicked and figure out what text to show
	    String url = getUrl(env_id, lang_id);
	    if (checked)
	    {
	        // Show the host for the selected language
	    	text_host.setText(url);
	    }
	}
	
	/**
	 * Resolves the host for an environment and language pair; any unknown environment falls back
	 * to the English test host.
	 */
	private String getUrl(int environment_id, int language_id)
	{
		String url;
		
		if (environment_id == R.id.dev)
		{
			url = DEV_URL;
		}
		else if (environment_id == R.id.test)
		{
			if (language_id == R.id.fr)
			{
				url = TEST_URL_FR;
			}
			else
			{
				url = TEST_URL_EN;
			}
		}
		else if (environment_id == R.id.qa)
		{
			// QA ignores language_id and reads the checked language button's label, so a language
			// must be checked or findViewById(-1) returns null.
			RadioGroup group_lang = (RadioGroup) findViewById(R.id.radio_lang);
			RadioButton langButton = (RadioButton) findViewById(group_lang.getCheckedRadioButtonId());
			String lang = langButton.getText().toString().toLowerCase();
			// For example, a language label "EN" gives "immen.mobile-qa.gamehost.example".
			url = GAME + lang + ".mobile-qa.gamehost.example";
		}
		else
		{
			url = TEST_URL_EN;
		}
		
		return url;
	}
	
	/**
	 * Starts MainActivity with the chosen host, branch and environment, then finishes so Back does
	 * not return here.
	 */
	public void connectToBranch(View view)
	{
		Intent intent = new Intent(this, MainActivity.class);
		EditText text_host = (EditText) findViewById(R.id.text_host);
		EditText text_branch = (EditText) findViewById(R.id.text_branch);
		RadioGroup group_environment = (RadioGroup) findViewById(R.id.radio_env);
		String url_string = text_host.getText().toString();
		String branch_string = text_branch.getText().toString();
		// An environment must be checked; its lowercased label is what goes into
		// EXTRA_ENVIRONMENT.
		RadioButton environmentButton = (RadioButton) findViewById(group_environment.getCheckedRadioButtonId());
		String enviroment_string = environmentButton.getText().toString().toLowerCase();
		intent.putExtra(EXTRA_HOST, url_string);
		intent.putExtra(EXTRA_BRANCH , branch_string);
		intent.putExtra(EXTRA_ENVIRONMENT, enviroment_string);
		intent.putExtra(EXTRA_RETURN_FROM_BRANCH_SWITCH, true);
		startActivity(intent);
		finish();
	}
}
