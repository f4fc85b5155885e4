package com.torlavex.cs.or;

import java.util.Set;

/**
 * Off the central server there are no ghost CRs to announce: changes are dropped.
 */
public class NullOrEvents implements OrEvents {

    public void fireChangeEvent(int cvid, Set<String> attributes) {
    }
}
