/**
 * Sends outgoing data and keep-alives for one NetworkLink while it is MainCanvas.activeLink and
 * its output stream exists, and it watches how long ago data last arrived. It polls about every 10
 * ms, closes the stream and the socket when the loop ends, and reports any exception to
 * NetworkLink.handleFailure.
 */
public final class WriterThread extends Thread {
    private final NetworkLink linkRef;

    WriterThread(NetworkLink linkRef) {
        this.linkRef = linkRef;
    }

    public final synchronized void run() {
        int backoffIndex = 0;
        // Keep-alive thresholds in ticks: each keep-alive advances the index, so the threshold is
        // 20 five times, then 60, then stays at 300 until a data packet resets the index.
        int[] backoffTable = {20, 20, 20, 20, 20, 60, 300};
        try {
            while (MainCanvas.activeLink == linkRef && NetworkLink.outputStream(linkRef) != null) {
                int activeQueue = 0;
                if (MainCanvas.pendingMessages.size() > 0) {
                    activeQueue = 1;
                }
                // A packet is built when messages are queued or more than 20 ticks have passed
                // since the last write. Only packets longer than 6 bytes stamp the write tick and
                // reset the backoff.
                if (activeQueue != 0 || MainCanvas.frameTick - NetworkLink.lastWriteTick() > 20) {
                    byte[] packet = NetworkLink.buildPacket(linkRef);
                    NetworkLink.bytesSent += packet.length;
                    MainCanvas.logEvent("uptraffic", NetworkLink.bytesSent + "");
                    NetworkLink.outputStream(linkRef).write(packet);
                    NetworkLink.outputStream(linkRef).flush();
                    if (packet.length > 6) {
                        NetworkLink.markWritten(MainCanvas.frameTick);
                        backoffIndex = 0;
                    }
                }
                if (MainCanvas.frameTick - NetworkLink.lastWriteTick() >= backoffTable[backoffIndex]) {
                    byte[] keepAlive = NetworkLink.keepAlivePacket(linkRef);
                    if (keepAlive != null) {
                        NetworkLink.outputStream(linkRef).write(keepAlive);
                        NetworkLink.outputStream(linkRef).flush();
                    }
                    NetworkLink.setLastKeepAlive(MainCanvas.frameTick);
                    if (backoffIndex < backoffTable.length - 1) {
                        backoffIndex++;
                    }
                }
                int tickDelta = MainCanvas.frameTick - NetworkLink.lastReadTick();
                // After more than 200 ticks with nothing read, and only when serverLine is
                // positive, each check sets linkState 210 and counts a failure while fewer than
                // five are counted; after that the link is failed.
                if (tickDelta > 200) {
                    NetworkLink.markWritten(MainCanvas.frameTick);
                    if (MainCanvas.serverLine > 0) {
                        if (NetworkLink.failureCount() < 5) {
                            MainCanvas.linkState = 210;
                            MainCanvas.refreshLinkState();
                            NetworkLink.countFailure();
                        } else {
                            NetworkLink.handleFailure(linkRef, null);
                        }
                    }
                }
                Thread.yield();
                wait(10);
            }
            if (NetworkLink.outputStream(linkRef) != null) {
                NetworkLink.outputStream(linkRef).close();
                NetworkLink.setOutputStream(linkRef, null);
            }
            if (NetworkLink.socket(linkRef) != null) {
                NetworkLink.socket(linkRef).close();
                NetworkLink.setSocket(linkRef, null);
            }
        } catch (Exception error) {
            Exception err = error;
            err.printStackTrace();
            NetworkLink.handleFailure(linkRef, err);
        }
    }
}
