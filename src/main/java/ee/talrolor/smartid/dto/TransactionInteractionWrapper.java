/*
 * Holds an interaction's type and its display text as a serializable value with no setters. The
 * copy constructor takes both strings from another wrapper.
 */
package ee.talrolor.smartid.dto;

import java.io.Serializable;

/**
 * Single Interaction Wrapper
 */
public class TransactionInteractionWrapper implements Serializable {

    private static final long serialVersionUID = -8517643222947036258L;

    private String          type;

    private String          displayText;


    /**
     * Copies the two string references, so both wrappers share the same strings; a null argument
     * throws NullPointerException.
     */
    public TransactionInteractionWrapper(TransactionInteractionWrapper clone) {
        this.type           = clone.type;
        this.displayText    = clone.displayText;
    }

    public TransactionInteractionWrapper(String type, String displayText) {
        this.type           = type;
        this.displayText    = displayText;
    }


    public String getDisplayText() {
        return displayText;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "TransactionInteractionWrapper{"
               + "type='"       + type          + '\''
               + ", displayText='"  + displayText  + '\''
               + '}';
    }

}
