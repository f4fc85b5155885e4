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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Dialog that will be used to validate a user with a Torlavex Change server.
 */
public class LoginDialog extends Dialog implements ActionListener, KeyListener
{

   /**
    * Constructor initializes all the components that will compose the dialog.
    * @param frame the parent frame that will be associated with this dialog.
    * @param userName the default User Name that will be placed in the dialog.
    */
   public LoginDialog(Frame frame, String userName, String server, String database, String[] roles, SCInterface scInterface)
   {
       super(frame, "Torlavex Change Login", true);
       this.setLayout(new FlowLayout(FlowLayout.CENTER,5,5));
       
       this.database = server;
       this.scInterface = scInterface;
            
       initializeDialog(userName, database, roles);
       
       this.addWindowListener(new WindowAdapter()
            { 
                // intecepting windowClosing causes the dialog to hide, not get
                // removed completely from memory.
                public void windowClosing(WindowEvent e)
                {
                    exitStatus = 1;
                    hide();
                }
                
                // When the dialog is opened put the focus in the text field
                // that does not contain text. If all the text fields are empty
                // then put the focus on the User Name field.
                public void windowOpened(WindowEvent e)
                {
                    if(username.getText().trim().length() == 0)
                        username.requestFocus();
                    else
                        password.requestFocus();
                }
            });

       
       positionFrame();
       pack();
       setResizable(false);
       setVisible(true); // Blocks caller until OK or Cancel is clicked
   }
   
   /**
    * Initialize the dialog with all of its componenets.
    * @param userName The default User Name.
    * @param database the database name shown in the dialog.
    */
   private void initializeDialog(String userName, String database, String[] roles)
   {
       Panel loginPanel = new Panel();
       loginPanel.setLayout(new BorderLayout(5, 5));
              
       GridBagConstraints gbcLabels = new GridBagConstraints();
       GridBagConstraints gbcControls = new GridBagConstraints();
       
       gbcLabels.fill = GridBagConstraints.HORIZONTAL;
       gbcLabels.anchor = GridBagConstraints.SOUTHEAST;
       gbcLabels.weightx = 1.0;
       
       gbcControls.fill = GridBagConstraints.HORIZONTAL;
       gbcControls.anchor = GridBagConstraints.SOUTHWEST;
       gbcControls.weightx = 1.0;
       gbcControls.gridwidth = GridBagConstraints.REMAINDER;

       GridBagLayout gridBag = new GridBagLayout();
       Panel centerPanel = new Panel();
       centerPanel.setLayout(gridBag);
       
       // Add the components to the grid bag layout
       centerPanel.add(new Label("User Name: "), gbcLabels);
       username = new TextField(35); 
       username.setText(userName);
       username.addActionListener(this);
       username.addKeyListener(this);
       centerPanel.add(username, gbcControls);
       
       centerPanel.add(new Label("Password: "), gbcLabels);
       password = new TextField(35);
       password.setEchoChar('*');
       password.addActionListener(this);
       password.addKeyListener(this);
       centerPanel.add(password, gbcControls);
       
       centerPanel.add(new Label("Database: "), gbcLabels);
       centerPanel.add(new Label(database), gbcControls);
       
       centerPanel.add(new Label("Role: "), gbcLabels);
       choices = new Choice();
       boolean isSet = false;
       for(int i = 0; i < roles.length; i++)
       {
           choices.add(roles[i]);
           if(!isSet)
           {
               if(!roles[i].equalsIgnoreCase("Admin") && !roles[i].equalsIgnoreCase("ReportBuilder"))
               {
                    choices.select(i);
                    isSet = true;
               }
           }
       }

       choices.addKeyListener(this);       
       centerPanel.add(choices, gbcControls);
       
       loginPanel.add(centerPanel, BorderLayout.NORTH);
       
       Panel buttonPanel = new Panel(); 
       buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
       OK = new Button("Login");
       buttonPanel.add(OK, gbcLabels);
       OK.addActionListener(this);
       OK.setEnabled(false);
       
       cancel = new Button("Cancel");
       buttonPanel.add(cancel, gbcLabels);
       cancel.addActionListener(this);
       
       loginPanel.add(buttonPanel, BorderLayout.CENTER);
       
       ta = new TextArea("",2,50,TextArea.SCROLLBARS_VERTICAL_ONLY);
       ta.setEditable(false);
       ta.setFocusable(false);
       ta.setVisible(false);
       loginPanel.add(ta,BorderLayout.SOUTH);
       
       add(loginPanel);
   }

   
   /**
    * Controls the position of the frame relative to the original platform.
    */
   void positionFrame()
   {
       Dimension screenSize = getToolkit().getScreenSize();

       setLocation(screenSize.width/4, screenSize.height/3);
   }

   
   /**
    * Validate the user with the Torlavex Change server. Currently this routine is used by:
    *    actionPerformed()
    *    keyReleased()
    */
   private boolean attemptLogin()
   {
       ta.setText("");
       boolean successfulLogin = true;
       String userName = username.getText().trim();
       String sPassword = password.getText().trim();
       String sRole = choices.getSelectedItem();
       
       if(userName.length() != 0)
       {
           if(sPassword.length() != 0)
           {
               try
               {
                   validatedToken = scInterface.loginUser(userName, sPassword, sRole, this.database);
                   this.userName = userName;
               }
               catch(Exception ge)
               {
                   ta.setVisible(true);
                   ta.setText(ge.getMessage());
                   this.pack();
                   successfulLogin = false;
               }
           }
           else
           {
               successfulLogin = false;
           }
       }
       else
       {
           successfulLogin = false;
       }
       
       return successfulLogin; 
   }
   
   /**
    *    Get the sToken that was validated 
    *
    */
   public String getValidatedToken()
   {
       return validatedToken;
   }

   /**
    * Get the User Name that was validated 
    *
    */
   public String getUserName()
   {
       return userName;
   }
   
   /**
    * Get exit status 
    *
    */
   public int getExistStatus()
   {
       return exitStatus;
   }
    
   /* 
    * (non-Javadoc)
    * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
    */
   public void actionPerformed(ActionEvent event)
   {
       if(event.getSource() == username || event.getSource() == password || event.getSource() == OK)
       {
            if(attemptLogin())
            {
                exitStatus = 0;
                setVisible(false);
            }
       }
       else if(event.getSource() == cancel)
       {
            exitStatus = 1;
            setVisible(false);
       }
   }

   /* 
    * (non-Javadoc)
    * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
    */
   public void keyPressed(KeyEvent e)
   {
   }

   /* 
    * (non-Javadoc)
    * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
    */
   public void keyReleased(KeyEvent e)
   {
       if(e.getKeyCode() == 10 && e.getSource() == choices)
       {
            // Enter key was released, see if we can authenticate
            boolean isSuccess = attemptLogin();
            if(isSuccess)
                setVisible(false);
       }
       
       String userName = username.getText().trim();
       String sPassword = password.getText().trim();
       if(userName.length() > 0  && sPassword.length() > 0)
       {
           OK.setEnabled(true);
       }
       else
       {
           OK.setEnabled(false);
       }
   }

   /* 
    * (non-Javadoc)
    * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
    */
   public void keyTyped(KeyEvent e)
   {
   }


    private Button OK;
    private Button cancel;
    private TextField username, password;
    private TextArea ta;
    private Choice choices;
    private String validatedToken;
    private String userName;
    private int exitStatus;
    private String database;
    private SCInterface scInterface;
}
