/*
 * Contract for services exposing a single no-argument init method.
 */
package de.jaldavo.ioespa.services;

public interface StarterService {
    void init();
}
