package com.torlavex.cs.migrate;

import com.torlavex.cs.ChangeRuntimeException;

/**
 * None of the CRs of a block needed migrating, so no package was made.
 */
class EmptyPackageException extends ChangeRuntimeException
{
  private static final long serialVersionUID = 1L;

  EmptyPackageException(String message)
  {
    super(message);
  }
}
