package com.prirarex.cmd.server;

/**
 * A command typed on a console. The arguments are the tokens after the command key.
 */
public interface Command {

    /**
     * Returns the text to print, or null to print nothing.
     */
    String execute(Session session, String[] args) throws Exception;
}
