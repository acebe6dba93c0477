package com.zalrerel.musicbox.vimeo;

/**
 * A checked exception that carries only a message.
 */
public class VimeoException extends Exception {
    /**
     * Instantiates a {@link VimeoException} with the given message.
     *
     * @param message   the given message.
     */
    public VimeoException(String message) {
        super(message);
    }
}
