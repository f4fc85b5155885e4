package com.torlavex.cs.migrate;

import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.AjaxException;
import com.torlavex.cs.util.AjaxUtils;
import com.torlavex.cs.util.ServiceLocator;

/**
 * The migrate page's AJAX calls: they start, stop and watch a migrate into the central CR database.
 * Each answers what the migrate service returns, or the message of what it throws.
 */
public class MigrateUtilsAjax
{
  public static Object migrateFrom(String token, String database, String email) throws AjaxException
  {
    return migrateFrom(AjaxUtils.activateUser(token), database, email);
  }

  public static Object cancel(String token, String database) throws AjaxException
  {
    return cancel(AjaxUtils.activateUser(token), database);
  }

  public static Object checkProgress(String token) throws AjaxException
  {
    AjaxUtils.activateUser(token);
    return checkProgress();
  }

  /** The user has passed the licence check. */
  static Object migrateFrom(UserInfo user, String database, String email)
  {
    try
    {
      return ServiceLocator.migrateService().migrateFrom(user, database, email);
    }
    catch (RuntimeException e)
    {
      return e.getMessage();
    }
  }

  static Object cancel(UserInfo user, String database)
  {
    try
    {
      ServiceLocator.migrateService().cancel(user, database);
      return null;
    }
    catch (RuntimeException e)
    {
      return e.getMessage();
    }
  }

  static Object checkProgress()
  {
    try
    {
      return ServiceLocator.migrateService().checkProgress();
    }
    catch (RuntimeException e)
    {
      return e.getMessage();
    }
  }
}
