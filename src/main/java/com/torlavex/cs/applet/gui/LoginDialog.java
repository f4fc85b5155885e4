/*
 * Shows a modal AWT dialog that collects user name, password and role and logs in through
 * SCInterface against the database key. Because it is modal and shown at the end of the
 * constructor, construction blocks until the dialog is hidden. Callers then read getExistStatus,
 * getUserName and getValidatedToken and dispose it. Enter in either text field, the Login button,
 * or Enter on the role choice calls attemptLogin; Cancel or closing the window sets status 1. Each
 * key release enables Login only while both fields are non-empty after trimming.
 */
package com.torlavex.cs.applet.gui;

import com.torlavex.cs.applet.util.SCInterface;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * This is a Dialog box to ask for user log in details
 */
public class LoginDialog extends Dialog implements ActionListener,
		KeyListener{

	private Button ok, cancel;

	private TextField username, password;

	private TextArea information;

	private Choice choices;

	/**
	 * Holds the token key passed to loginUser, not the displayed database name.
	 */
	private String database;

	private SCInterface scInterface;

	/**
	 * Stays null until a login succeeds.
	 */
	private String validatedToken;

	private String userName;

	/**
	 * Defaults to 0, which also means success; Cancel and window close set 1.
	 */
	private int exitStatus;
	
	/**
	 * Defines Dialog panel
	 * @param frame application frame that panel is called from
	 * @param uName initial user name
	 * @param tokenKey database the login is performed against
	 * @param fromDb database name shown to the user
	 * @param roles roles offered for selection
	 * @param trapezeInterface interface used to log in
	 */
	public LoginDialog(Frame frame, String uName, String tokenKey,
			String fromDb, String[] roles, SCInterface trapezeInterface) 
	{
		// The final true makes the dialog modal, so setVisible(true) below blocks the caller.
		super(frame, "Rational Change Login", true);

		setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));

		this.database = tokenKey;
		this.scInterface = trapezeInterface;
		// The components must exist before the window listener can read the username field.
		this.initializeDialog(uName, fromDb, roles);

		addWindowListener(new WindowAdapter() {
			/**
			 * user can dismiss LoginDialog
			 */
			public void windowClosing(WindowEvent e) {
				exitStatus = 1;
				hide();
			}

			// A prefilled user name sends focus straight to the password field.
			public void windowOpened(WindowEvent e) {
				if (username.getText().trim().length() == 0) {
					username.requestFocus();
				} else {
					password.requestFocus();
				}
			}
		});

		this.positionFrame();
		this.pack();
		this.setResizable(false);
		// Returns only after a successful login, Cancel or window close hides the dialog.
		this.setVisible(true);
	}

	/** builds the components of the Dialog panel */
	private void initializeDialog(String userName, String fromDb,
			String []roles) 
	{
		Label lb;
		Panel pl, pu, ps;

		pl = new Panel();
		pl.setLayout(new BorderLayout(5, 5));

		GridBagConstraints gbcL = new GridBagConstraints();
		GridBagConstraints gbcR = new GridBagConstraints();

		gbcL.fill = GridBagConstraints.HORIZONTAL;
		gbcL.anchor = GridBagConstraints.SOUTHEAST;
		gbcL.weightx = 1.0;

		gbcR.fill = GridBagConstraints.HORIZONTAL;
		gbcR.anchor = GridBagConstraints.SOUTHWEST;
		gbcR.weightx = 1.0;
		// REMAINDER ends the grid row, so each label and its field share one row.
		gbcR.gridwidth = GridBagConstraints.REMAINDER;

		GridBagLayout gridBag = new GridBagLayout();

		pu = new Panel();
		pu.setLayout(gridBag);

		lb = new Label("User Name: ");
		pu.add(lb, gbcL);

		this.username = new TextField( 35 );
		this.username.setText(userName);
		this.username.addActionListener( this );
		this.username.addKeyListener(this);
	
		pu.add(this.username, gbcR);

		lb = new Label("Password: ");
		pu.add(lb, gbcL);

		this.password = new TextField( 35 );
		this.password.setEchoChar('*');
		this.password.addActionListener(this);
		this.password.addKeyListener(this);
		
		pu.add(this.password, gbcR);
		
		lb = new Label("Database: ");
		pu.add(lb, gbcL);

		lb = new Label(fromDb);
		pu.add(lb, gbcR);

		lb = new Label("Role: ");
		pu.add(lb, gbcL);

		this.choices = new Choice();
		boolean defaultRoleSelected = false;
		// The first role that is neither Admin nor ReportBuilder, ignoring case, is selected; e.g.
		// Admin, User, Dev selects User, and if every role is one of those two, no explicit
		// selection is made.
		for (int i = 0; i < roles.length; i++) 
		{
			this.choices.add(roles[i]);
			if (defaultRoleSelected == false &&
				!roles[i].equalsIgnoreCase("Admin") && 
				!roles[i].equalsIgnoreCase("ReportBuilder"))
			{
				this.choices.select(i);
				defaultRoleSelected = true;
			}
		}
		this.choices.addKeyListener(this);
		pu.add(this.choices, gbcR);

		pl.add(pu, "North");

		ps = new Panel();
		ps.setLayout(new FlowLayout(FlowLayout.CENTER));

		ps.add(this.ok = new Button("Login"), gbcL);
		this.ok.addActionListener(this);
		// Stays disabled until keyReleased sees both fields filled.
		this.ok.setEnabled(false);

		ps.add(this.cancel = new Button("Cancel"), gbcL);
		this.cancel.addActionListener(this);

		pl.add(ps, "Center");

		this.information = new TextArea("", 2, 50, TextArea.SCROLLBARS_VERTICAL_ONLY);
		this.information.setEditable(false);
		// Hidden until a login error needs to be shown.
		this.information.setFocusable(false);
		this.information.setVisible(false);

		pl.add(this.information, "South");

		this.add(pl);
	}

	/** positions Dialog panel at upper-middle of screen */
	void positionFrame()
	{
		Toolkit kit = getToolkit();
		Dimension screenSize = kit.getScreenSize();
		// Uses a quarter of the screen width and a third of its height, e.g. 1920x1080 gives (480,
		// 360).
		setLocation(screenSize.width / 4, screenSize.height / 3);
	}

	/**
	 * Attempts to log in with the details supplied.
	 * @return true only if login details were validated.
	 */
	private boolean attemptLogin()
	{
		this.information.setText("");

		String userName =  this.username.getText().trim();
		String password =  this.password.getText().trim();
		String selectedCCMRole = this.choices.getSelectedItem();

		// Blank fields return false with no message shown.
		if (userName.length() == 0) return false;
		if (password.length() == 0) return false;	

		try 
		{
			// Any exception from loginUser is shown in the information area and the dialog is
			// repacked to fit; userName is set only on success.
			this.validatedToken = this.scInterface.loginUser(userName, password
					, selectedCCMRole, this.database);
			
			this.userName = userName;
			return true;
		} 
		catch (Exception e) 
		{
			this.information.setVisible(true);
			this.information.setText(e.getMessage ());
			this.pack();

			return false;
		}	
	}

	public String getValidatedToken() {
		return this.validatedToken;
	}
	
	public String getUserName()
	{
		return this.userName;
	}

	public int getExistStatus () {
		return this.exitStatus;
	}
	
	public void actionPerformed(ActionEvent e) 
	{
		// Enter in a text field fires this action too, so a login is tried even while Login is
		// disabled.
		if ((e.getSource() == this.username) || 
			(e.getSource() == this.password) || e.getSource() == this.ok) 
		{	
			if (this.attemptLogin())
			{
				this.exitStatus = 0;
				this.setVisible(false);
			}
		} 
		else if (e.getSource() == this.cancel) 
		{
			this.exitStatus = 1;
			this.setVisible(false);
		}

	}

	public void keyReleased(KeyEvent e) {
		// Enter on the role choice fires no action event, so the key listener handles it here.
		if (e.getKeyCode() == KeyEvent.VK_ENTER && e.getSource() == this.choices) 
		{

			if (this.attemptLogin()) 
			{
				this.setVisible(false);
			}
		}
			
		String userName =  this.username.getText().trim();
		String password =  this.password.getText().trim();

		if (userName.length() > 0 && password.length() > 0)
		{
			this.ok.setEnabled(true);
		}
		else
		{
			this.ok.setEnabled(false);
		}
	}

	public void keyPressed(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}
}
