/*
 * Update request described by its object type, option string and XML body.
 */
package net.elsaza.liverig.talvitro.query;

public interface Update {

    String type();

    String options();

    String xml();
}
