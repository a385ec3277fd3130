/*
 * Collects an email address and an opt-in checkbox; on Submit it shows a spinner and starts an
 * InstructionSendThread. The result comes back through the static DoneWaiting, which posts the
 * code to a Handler. That handler closes the spinner and then reports an invalid address for 0,
 * closes the prompt on success for 1, or offers a retry for -1 and -2. EmailText and UpdateBox are
 * public statics, so code outside the dialog can read the entered values. They, Me and the handler
 * refer to the most recently built prompt. The back key is consumed, leaving Submit, Skip and the
 * retry alert's No as the ways to close the prompt.
 */
package tether.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import tether.android.premium.Tether;
import tether.android.threads.InstructionSendThread;

public class InstructionsPrompt extends Dialog
{

	private static ProgressDialog WaitingDialog = null;
	private static Handler WaitingDialogCloser = null;
	// Wrap up dialog in static var for convenience.
	private static InstructionsPrompt Me = null;

	/**
	 * Each new prompt replaces this field, so a reader always sees the newest prompt's field.
	 */
	public static EditText EmailText = null;
	public static CheckBox UpdateBox = null;

	public InstructionsPrompt( Context context )
	{
		super( context );
		this.setTitle( "Receive Tether Instructions" );
		Me = this;
		TableLayout MainTable = new TableLayout( context );
		MainTable.setLayoutParams( new TableLayout.LayoutParams( TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT ) );
		// Both columns stretch and each widget spans two, so the label, field and checkbox take
		// the full width while the button row splits it between Submit and Skip.
		MainTable.setColumnStretchable( 0, true );
		MainTable.setColumnStretchable( 1, true );

		// Set up the rows
		TableRow EmailLabelRow = new TableRow( context );
		MainTable.addView( EmailLabelRow );
		TableRow EmailBoxRow = new TableRow( context );
		MainTable.addView( EmailBoxRow );
		TableRow UpdatesCheckboxRow = new TableRow( context );
		MainTable.addView( UpdatesCheckboxRow );

		TableRow ButtonRow = new TableRow( context );
		MainTable.addView( ButtonRow );

		this.setContentView( MainTable );

		// Add in some content
		TextView EmailLabel = new TextView( context );
		EmailLabel.setText( "Enter your Email:" );
		EmailLabel.setTextSize( 17 );
		TableRow.LayoutParams EmailLabelParams = new TableRow.LayoutParams( TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT );
		EmailLabelParams.span = 2;
		EmailLabel.setLayoutParams( EmailLabelParams );
		EmailLabelRow.addView( EmailLabel );

		EmailText = new EditText( context );
		TableRow.LayoutParams EmailTextParams = new TableRow.LayoutParams( TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT );
		EmailTextParams.span = 2;
		EmailText.setLayoutParams( EmailTextParams );
		EmailBoxRow.addView( EmailText );

		UpdateBox = new CheckBox( context );
		UpdateBox.setText( "Receive specials & updates for Tether." );
		UpdateBox.setChecked( false );
		TableRow.LayoutParams updateBoxParams = new TableRow.LayoutParams( TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT );
		updateBoxParams.span = 2;
		UpdateBox.setLayoutParams( updateBoxParams );
		UpdatesCheckboxRow.addView( UpdateBox );

		// Add in some Buttons
		LinearLayout SubmitButtonWrapper = new LinearLayout( context );
		SubmitButtonWrapper.setGravity( Gravity.CENTER_HORIZONTAL );
		Button SubmitButton = new Button( context );
		SubmitButton.setText( "Submit" );
		SubmitButton.setWidth( 90 );
		SubmitButton.setOnClickListener( new Button.OnClickListener()
		{

			public void onClick( View v )
			{
				// The spinner is indeterminate, and the handler dismisses it for each of the codes
				// it handles.
				WaitingDialog = ProgressDialog.show( Tether.current, "Sending Information", "Please wait...", true );
				// The handler is built on the first Submit and reused afterwards; it binds to the
				// UI thread that runs this click.
				if ( WaitingDialogCloser == null )
				{

					WaitingDialogCloser = new Handler()
					{
						@Override
						public void handleMessage( Message msg )
						{
							switch ( msg.what )
							{
								case 0:
									// Invalid Email
									AlertDialog.Builder builder = new AlertDialog.Builder( Tether.current );
									builder.setMessage(
											"Invalid Email Address." ).setCancelable( false ).setPositiveButton( "Ok",
											new DialogInterface.OnClickListener()
											{
												public void onClick( DialogInterface dialog,
														int id )
												{
													dialog.dismiss();
												}
											} );
									AlertDialog alert = builder.create();
									alert.show();
									WaitingDialog.dismiss();
									break;
								case 1:
									// Added successfully
									WaitingDialog.dismiss();
									// On success both the spinner and the prompt close.
									Me.dismiss();
									break;
								case -1:
								case -2:
									// Error connecting to the server.
									AlertDialog retry = new AlertDialog.Builder( Tether.current ).setMessage(
											(msg.what == -1) ? "Failed to send information, Retry?" : "Failed to send information, you may " +
													"be seeing this message because your device is unable to connect to the internet. Retry?" ).setCancelable(
											false ).setPositiveButton( "Yes", new DialogInterface.OnClickListener()
									{
										public void onClick( DialogInterface dialog, int id )
										{
											// Yes only closes this alert; the prompt stays open so
											// Submit can be pressed again.
											dialog.dismiss();
										}
									} ).setNegativeButton( "No", new DialogInterface.OnClickListener()
									{
										public void onClick( DialogInterface dialog, int id )
										{
											dialog.cancel();
											Me.dismiss();
										}
									} ).create();

									retry.show();
									WaitingDialog.dismiss();

									break;
							}
						}
					};
				}
				// The thread starts only after the handler exists, so a reply always has a target.
				new InstructionSendThread().start();
			}
		} );
		SubmitButtonWrapper.addView( SubmitButton );
		ButtonRow.addView( SubmitButtonWrapper );
		LinearLayout SkipButtonWrapper = new LinearLayout( context );
		SkipButtonWrapper.setGravity( Gravity.CENTER_HORIZONTAL );
		Button SkipButton = new Button( context );
		SkipButton.setText( "Skip" );
		SkipButton.setWidth( 90 );
		SkipButton.setOnClickListener( new Button.OnClickListener()
		{

			public void onClick( View v )
			{
				Me.dismiss();
			}
		} );
		SkipButtonWrapper.addView( SkipButton );
		ButtonRow.addView( SkipButtonWrapper );
	}

	public static void DoneWaiting( int Response )
	{
		// Relies on a Submit click having created WaitingDialogCloser; Message.obtain carries
		// Response as the what code.
		Message.obtain( WaitingDialogCloser, Response ).sendToTarget();
	}

	@Override
	// Swallow the back button so it can't close the dialog.
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{

		if ( keyCode == KeyEvent.KEYCODE_BACK )
		{
			return true;
		}
		else
		{
			return super.onKeyDown( keyCode, event );
		}
	}

	@Override
	// Swallow the back button on release as well.
	public boolean onKeyUp( int keyCode, KeyEvent event )
	{
		if ( keyCode == KeyEvent.KEYCODE_BACK )
		{
			return true;
		}
		else
		{
			return super.onKeyUp( keyCode, event );
		}
	}
}
