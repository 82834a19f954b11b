package biz.brarorex.pcng.navigator.util;

import biz.brarorex.pcng.application.ApplicationErrorCode;
import biz.brarorex.pcng.application.ApplicationException;

/**
 * Simple container class for a value in the list of applications. Used in OSA 5.0 and 6.0.
 */
public class ApplicationListItem {
    /**
     * Built from the option value "elementNumber,applicationSlot". For example, "3,1" gives
     * elementId "element1_3" and slot 1.
     */
    private final String elementId;
    private final int applicationSlot;
    private final String value;

    /**
     * Creates an element, parsing the element name and applicationSlot from the select option. e.g. 3,1 should be
     * parsed to the name element1_3 and the application slot 1.
     * 
     * @param value
     *            The element name and the application slot value in the format "elementNumber,applicationSlot". e.g.
     *            "3,1".
     */
    public ApplicationListItem(final String value) {
        try {
            this.value = value;
            // Any failure is rethrown as CANNOT_PARSE_APPLICATION_LIST_ITEM with the cause
            // attached. This covers a null value, a missing comma or a non-numeric slot. Parts
            // after the second comma are ignored, and the element part is never checked.
            final String[] valuePair = value.split(",");
            this.elementId = "element1_" + valuePair[0];
            this.applicationSlot = Integer.parseInt(valuePair[1]);
        } catch (final Exception e) {
            throw new ApplicationException(ApplicationErrorCode.CANNOT_PARSE_APPLICATION_LIST_ITEM, e);
        }
    }

    /**
     * @return the elementId
     */
    public String getElementId() {
        return elementId;
    }

    /**
     * @return the applicationSlot
     */
    public int getApplicationSlot() {
        return applicationSlot;
    }

    /**
     * Returns the original value
     * 
     * @return the value
     */
    public String getValue() {
        return value;
    }

}
