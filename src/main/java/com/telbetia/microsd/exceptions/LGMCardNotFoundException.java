package com.telbetia.microsd.exceptions;

/**
 * Card not found in external storage exception.
 */
public class LGMCardNotFoundException extends Throwable {

    private static final long serialVersionUID = 1L;

    /**
     * This extends Throwable, not Exception, so catch (Exception) handlers do not catch it. The
     * roots array is stored and returned as is, not copied.
     */
    private String[] roots;

    /**
     * Parameterized constructor that accepts a message.
     *
     * @param msg a message as string object
     * @param roots the searched roots
     */
    public LGMCardNotFoundException(String msg, String[] roots) {
        super(msg);
        this.roots = roots;
    }

    /**
     * @return the roots
     */
    public String[] getRoots() {
        return roots;
    }
}
