package com.torlavex.cs.or;

import com.torlavex.cm.jrfc.objreg.JEvent;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

/**
 * A change of some attributes of one object (by cvid) that the object registrars of the task
 * databases are told about, so the engine's clients see a changed ghost CR.
 */
public class OrEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int cvid;
    private final String[] attributes;

    /** For Hessian, which builds an event with its cheapest constructor before it sets the fields. */
    private OrEvent() {
        this(0, Collections.<String>emptyList());
    }

    OrEvent(int cvid, Collection<String> attributes) {
        this.cvid = cvid;
        this.attributes = attributes.toArray(new String[attributes.size()]);
    }

    /**
     * This event as the engine's object registrar takes it, for the database at databasePath.
     */
    public JEvent toRfcEvent(String databasePath) {
        return new JEvent(databasePath, cvid, attributes);
    }
}
