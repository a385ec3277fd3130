/*
 * Collects a registration code; on Submit it shows a spinner and starts a RegCodeSendThread. The
 * result arrives through DoneWaiting as a message code sent to a Handler built on first use. A
 * code of 0 reports an invalid code, 1 starts the registration thread and closes the prompt, -2
 * and -3 offer a retry, and -1 means the code is in use on another device. For -1 the user can
 * agree to transfer the code, which sets WillTakeOverCode and resends. A -1 that arrives once that
 * flag is set is handled as -2. The back key is consumed, so only the buttons close the prompt.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import tether.android.premium.StartupScript;
import tether.android.premium.Tether;
import tether.android.threads.RegCodeSendThread;

public class RegistrationPrompt extends Dialog
{
	private static ProgressDialog WaitingDialog = null;
	private static Handler WaitingDialogCloser = null;
	// Wrap up dialog in static var for convenience.
	private static RegistrationPrompt Me = null;

	public static EditText RegCodeText = null;
	/**
	 * Set true when the user agrees to transfer the code; while it is true, a -1 reply is treated
	 * as a failed send.
	 */
	public static boolean WillTakeOverCode = false;

	public RegistrationPrompt( Context context )
	{
		super( context );
		this.setTitle( "Register Tether" );
		// Set in the constructor, so the handler's Me.dismiss calls act on the most recently built
		// prompt.
		Me = this;
		TableLayout MainTable = new TableLayout( context );
		MainTable.setLayoutParams( new TableLayout.LayoutParams( TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT ) );
		MainTable.setColumnStretchable( 0, true );
		MainTable.setColumnStretchable( 1, true );

		// Set up the rows
		TableRow RegCodeLabelRow = new TableRow( context );
		MainTable.addView( RegCodeLabelRow );
		TableRow RegCodeBoxRow = new TableRow( context );
		MainTable.addView( RegCodeBoxRow );
		TableRow ButtonRow = new TableRow( context );
		MainTable.addView( ButtonRow );

		this.setContentView( MainTable );

		// Add in some content
		TextView RegCodeLabel = new TextView( context );
		RegCodeLabel.setText( "Enter your Registration Code:" );
		RegCodeLabel.setTextSize( 17 );
		TableRow.LayoutParams RegCodeLabelParams = new TableRow.LayoutParams( TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT );
		RegCodeLabelParams.span = 2;
		RegCodeLabel.setLayoutParams( RegCodeLabelParams );
		RegCodeLabelRow.addView( RegCodeLabel );

		RegCodeText = new EditText( context );
		TableRow.LayoutParams RegCodeTextParams = new TableRow.LayoutParams( TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT );
		RegCodeTextParams.span = 2;
		RegCodeText.setLayoutParams( RegCodeTextParams );
		RegCodeBoxRow.addView( RegCodeText );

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
				// The spinner is indeterminate and is closed by each of the codes the handler
				// handles.
				WaitingDialog = ProgressDialog.show( Tether.current, "Sending Information", "Please wait...", true );
				// The handler is built only on the first Submit and then reused; it runs on the UI
				// thread that executed this click.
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
									// Invalid Code
									AlertDialog.Builder builder = new AlertDialog.Builder( Tether.current );
									builder.setMessage(
											"Invalid Registration Code." ).setCancelable( false ).setPositiveButton( "Ok",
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
								case -1:
									// Code in use by another device
									if ( !WillTakeOverCode )
									{
										AlertDialog.Builder regbuilder = new AlertDialog.Builder( Tether.current );
										regbuilder.setMessage(
												"Your code is already in use by another device, would you like to transfer it to this one?" ).setCancelable(
												false ).setPositiveButton( "Yes",
												new DialogInterface.OnClickListener()
												{
													public void onClick( DialogInterface dialog,
															int id )
													{
														dialog.dismiss();
														// The flag is set before the resend starts, so it is
														// already true when any reply to this resend
														// arrives.
														RegistrationPrompt.WillTakeOverCode = true;
														// This resend opens no new spinner; the handler's
														// later dismiss calls act on the spinner from
														// Submit.
														new RegCodeSendThread().start();
													}
												} ).setNegativeButton( "No",
												new DialogInterface.OnClickListener()
												{
													public void onClick( DialogInterface dialog,
															int id )
													{
														dialog.cancel();
														Me.dismiss();
													}
												} );
										AlertDialog regalert = regbuilder.create();
										regalert.show();
										WaitingDialog.dismiss();
									}
									else
									{
										// Treat it as a failed send
										Tether.logText( "Server sending back -1 for regcode even though we want to take it over" );
										// Example: with WillTakeOverCode true, a reply of -1
										// becomes a new Message with what -2, which handleMessage
										// processes at once and which shows the short retry text.
										msg = new Message();
										msg.what = -2;
										handleMessage( msg );
									}
									break;
								case 1:
									// Added successfully
									WaitingDialog.dismiss();
									// On success this starts StartupScript's registration thread,
									// then closes the prompt after the spinner.
									StartupScript.StartRegistrationThread();
									Me.dismiss();
									break;
								case -2:
								case -3:
									// Error connecting to the server.
									AlertDialog retry = new AlertDialog.Builder( Tether.current ).setMessage(
											(msg.what == -2) ? "Failed to send information, Retry?" : "Failed to send information, you may " +
													"be seeing this message because your device is unable to connect to the internet. Retry?" ).setCancelable(
											false ).setPositiveButton( "Yes", new DialogInterface.OnClickListener()
									{
										public void onClick( DialogInterface dialog, int id )
										{
											// Yes only closes this alert and leaves the prompt
											// open for another Submit; No also closes the prompt.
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
				new RegCodeSendThread().start();
			}
		} );
		SubmitButtonWrapper.addView( SubmitButton );
		ButtonRow.addView( SubmitButtonWrapper );
		LinearLayout SkipButtonWrapper = new LinearLayout( context );
		SkipButtonWrapper.setGravity( Gravity.CENTER_HORIZONTAL );
		Button SkipButton = new Button( context );
		SkipButton.setText( "Cancel" );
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
		// Relies on a Submit having built WaitingDialogCloser; Response becomes the what code that
		// handleMessage reads on the UI thread.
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
