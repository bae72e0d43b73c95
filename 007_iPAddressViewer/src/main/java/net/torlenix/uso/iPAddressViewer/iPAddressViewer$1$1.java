package net.torlenix.uso.iPAddressViewer;

import org.bukkit.command.CommandSender;

/**
 * Main-thread task that tells the requester the remote file list came back empty.
 */
class iPAddressViewer$1$1 implements Runnable
{
    private final CommandSender requester;
    
    iPAddressViewer$1$1(CommandSender sender) {
        this.requester = sender;
    }
    
    @Override
    public void run() {
        Msg.msg(this.requester, iPAddressViewer.messages.getString("prefix") + iPAddressViewer.messages.getString("version.emptyArray"));
    }
}
