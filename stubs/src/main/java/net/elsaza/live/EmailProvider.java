/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: sends mail.
 */
package net.elsaza.live;

public interface EmailProvider {
    void send(String subject, String html, String to) throws Exception;
}
