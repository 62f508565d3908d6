/*
 * Command byte values that start each remote-control message; RemoteControlSender writes them and
 * RemoteControlParser dispatches on them.
 */
package net.elsaza.liverig.protocol;

class RemoteControlCommands
{
    static final byte REMOTE_CONTROL_REQUEST =   0;
    static final byte REMOTE_CONTROL_SUCCESS =   1;
    static final byte REMOTE_CONTROL_FAILURE =   2;
    static final byte REMOTE_CONTROL_CANCEL =    3;
}
