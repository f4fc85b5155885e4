package com.torlavex.cs.scripting;

import com.torlavex.cs.api.ScriptLogger;
import com.torlavex.cs.util.PTUtility;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

import org.apache.bsf.BSFException;
import org.apache.bsf.BSFManager;
import org.python.core.PySystemState;

/**
 * This class is the main interface to which all
 * scripting languages can be executed.
 *
 */
public class ScriptLauncher
{
  /**
   * Define the scripting manager used for this 
   * library
   */
  private BSFManager bsfManager = null;

  /**
   * Instantiates a ScriptLauncher.  Auto
   * registers the "log" object to be the
   * logging "api".
   *
   */
  public ScriptLauncher()
  {
    // Initialize script manager & register the
    //   scripting api
    this.bsfManager = new BSFManager();

    // Register the "log" object
    this.registerBean("log", new ScriptLogger());

    // Register the Groovy language
    BSFManager.registerScriptingEngine("groovy", "org.codehaus.groovy.bsf.GroovyEngine", new String[] { "groovy", "gy"});

    // Register the Ruby
    BSFManager.registerScriptingEngine("ruby", "org.jruby.javasupport.bsf.JRubyEngine", new String[] { "rb" });
  }

  /**
   * Executes the supplied script (in a given path)
   * under the language derived from its file name.
   *
   * @param path The path (absolute or relative) under which the
   * script is located.  This is the directory only.
   * @param script The filename including ONLY the
   * filename
   * @throws UnsupportedLanguageException if the requested
   * language is not supported
   * @throws BSFException if the underlying script throws
   * a new exception 
   * @throws IOException if the requested script file does 
   * not exist.
   *
   */
  public void executeScript(String path, String script) throws BSFException, IOException, UnsupportedLanguageException
  {
    // Define the language
    String language = BSFManager.getLangFromFilename(script);

    // Load the script into a buffer
    String scriptText = PTUtility.loadFile(new File(path, script).getAbsolutePath(), PTUtility.getSystemData().GetJavaStringCharSet());  

    // Only run the script if the language is registered.  Otherwise throw exception
    if (BSFManager.isLanguageRegistered(language))
    {
      try
      {
       /*
        * in case of Jython we do setting python.path to default 
        * extention directory when BSFManager is invoked.
        */
       if(language.equalsIgnoreCase("jython") || language.equalsIgnoreCase("jpython") ) {
         // The Jython path is set up only for these two language names, and before exec, so the
         // extension jars can be seen during the run.
         setupExecutionEnvironment();
       }
       // The script file name becomes the source name in engine errors; line and column start at
       // zero.
       this.bsfManager.exec(language, script, 0, 0, scriptText);
      } catch (BSFException e)
        {
          // Let's first check if there's any wrapped exception inner in
          // this BSFException
          Throwable inner = e.getTargetException();
          if (inner != null)
          {
            // The wrapped exception is reached through reflection.
            BSFException repThrow;
            try {
              // getException is looked up by reflection so any wrapped type with a no-argument
              // getException is handled. A missing method rethrows the original e.
              Method method = inner.getClass().getMethod("getException", (java.lang.Class[])null);
              // A null result makes toString fail; the catch below then rethrows the original e.
              Object result = method.invoke(inner, (java.lang.Object[])null);

              // At this point, we "result" will be an exception which we
              // can use to throw.  We will chain the "e" to make any stack
              // trace easier to see.
              repThrow = new BSFException(e.getReason(), result.toString());

              // Chaining keeps the original BSFException and its stack trace reachable from the
              // replacement.
              repThrow.initCause(e);
            } catch (Exception ex) { // just catch all exceptions
              // At this point, we just throw "e", since there isn't a well
              // known structure with which the logging engine can export
              // the reason.
              throw e;
            }

            // Now, let's throw that exception
            throw repThrow;
          }
          throw e;
        }

    } else {
      // The file is loaded before this check, so a missing file raises IOException even for an
      // unsupported language.
      throw new UnsupportedLanguageException("The language: " + language + " is currently unsupported!");
    }
  }

  /**
   * Declare a variable under a particular
   * name so other scripts can access it by
   * name.
   *
   * @param name The name of the variable
   * @param value The value of the variable
   * @param type The type of the value (ie. String, Object, etc)
   * @throws BSFException if the variable cannot be inserted 
   * into the bean registry - naming conflict?
   *
   */
  public void declareVariable(String name, Object value, Class type) throws BSFException
  {
    this.bsfManager.declareBean(name, value, type);
  }

  /**
   * Undeclare a variable under a particular name.
   * This cleans up the variable from the engine
   *
   * @param name The name of the variable
   * @throws BSFException if the variable is not
   * registered at all
   *
   */
  public void undeclareVariable(String name) throws BSFException
  {
    this.bsfManager.undeclareBean(name);
  }

  /**
   * Looks up the bean by the registered name.
   *
   * @param name The registered name of the bean
   * @return The returned bean
   *
   */
  public Object lookupBean(String name)
  {
    return this.bsfManager.lookupBean(name);
  }

  /**
   * Registers a particular bean
   *
   * @param name The name to register the bean under
   * @param bean The actual object of the bean
   *
   */
  public void registerBean(String name, Object bean)
  {
    // A registered bean is reached only through lookup, while a declared variable is exposed to
    // scripts by name.
    this.bsfManager.registerBean(name, bean);
  }

  
  /**
   * Set up the environment for the script execution
   *
   */
  private void setupExecutionEnvironment()
  {
    
    // A null package manager means Jython is not yet initialized, so initialization runs only once
    // per JVM.
    if (PySystemState.packageManager == null)
    {
      PySystemState.initialize();      
    }
    // The directory is built by plain concatenation, so the web-inf path must end with a
    // separator.
    PySystemState.add_extdir(PTUtility.getWebInfDir() + "lib", true);
  }
}
