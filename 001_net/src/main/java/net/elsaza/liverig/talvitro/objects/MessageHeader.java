/*
 * Header that adds nothing to the well, wellbore and object identifiers it inherits.
 */
package net.elsaza.liverig.talvitro.objects;

public class MessageHeader extends UidName{

}
