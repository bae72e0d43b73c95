package net.torlenix.uso.iPAddressViewer;

import org.bukkit.command.CommandSender;

/**
 * Main-thread task sent when the remote file list cannot be read.
 */
class iPAddressViewer$1$3 implements Runnable
{
    private final CommandSender requester;
    
    iPAddressViewer$1$3(CommandSender sender) {
        this.requester = sender;
    }
    
    @Override
    public void run() {
        Msg.msg(this.requester, iPAddressViewer.messages.getString("prefix") + iPAddressViewer.messages.getString("version.unableToCheck"));
    }
}
