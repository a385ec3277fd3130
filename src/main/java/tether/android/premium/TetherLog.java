/*
 * Log screen that swaps itself in place of the main layout. Messages are appended to a single
 * TextView, created on the first message and joined with newlines. Displayed tracks which view is
 * set, so the Back key can restore the main screen.
 */
package tether.android.premium;

import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class TetherLog extends ScrollView {

	private TextView Content;
	
	private LinearLayout Container;
	
	public boolean Displayed = false;
	
	private Tether TetherApp;
	
	public TetherLog(Tether context) {
		super(context);
		
		TetherApp = context;

		Container = new LinearLayout(context);
		Container.setOrientation(LinearLayout.VERTICAL);
		
		this.addView(Container);
		
	}
	
	public void Show() {
		TetherApp.setContentView(this);
		Displayed = true;
	}
	
	public void Hide() {
		TetherApp.setContentView(Tether.MainScreen);
		Displayed = false;
	}
	
	public void LogMessage(String Message) {
		if(Content == null) {
			Content = new TextView(TetherApp);
			Content.append(Message);
			Container.addView(Content);
		}
		else {
			Content.append("\n" + Message);
		}
	}
	
}
