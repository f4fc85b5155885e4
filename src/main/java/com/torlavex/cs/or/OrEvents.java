package com.torlavex.cs.or;

import java.util.Set;

/**
 * Where the changes of central CRs are announced to the object registrars of the task databases.
 */
public interface OrEvents {

    void fireChangeEvent(int cvid, Set<String> attributes);
}
