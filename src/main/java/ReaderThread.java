/**
 * Reads framed messages for one NetworkLink until MainCanvas.activeLink points elsewhere or the
 * input stream is gone. Each frame is a 6-byte header followed by a payload whose length comes
 * from header bytes 4 and 5. The payload is decrypted with header byte 4 and passed to
 * NetworkLink.handlePayload, and the first four header bytes are queued on
 * MainCanvas.receivedHeaders. When the loop ends it closes the stream and the socket, and it
 * reports any exception to NetworkLink.handleFailure.
 */
public final class ReaderThread extends Thread {
    private final NetworkLink linkRef;

    ReaderThread(NetworkLink linkRef) {
        this.linkRef = linkRef;
    }

    public final synchronized void run() {
        try {
            byte[] headerBuffer = null;
            NetworkLink.setPayloadPos(linkRef, 0);
            while (MainCanvas.activeLink == linkRef && NetworkLink.inputStream(linkRef) != null) {
                if (NetworkLink.payloadBuffer(linkRef) == null) {
                    headerBuffer = new byte[6];
                    int headerPos = 0;
                    // read may return fewer bytes than requested, so it repeats until all 6 arrive
                    // or the stream ends; a short header ends the loop.
                    while (headerPos < headerBuffer.length) {
                        int readBytes = NetworkLink.inputStream(linkRef).read(headerBuffer, headerPos, headerBuffer.length - headerPos);
                        if (readBytes == -1) {
                            break;
                        }
                        headerPos += readBytes;
                    }
                    if (headerPos != headerBuffer.length) {
                        break;
                    } else if (headerBuffer[0] == 0 && headerBuffer[1] == 0 && headerBuffer[2] == 0 && headerBuffer[3] == 0 && headerBuffer[4] == 0 && headerBuffer[5] == 0) {
                        NetworkLink.setPayloadPos(linkRef, 0);
                        continue;
                    } else {
                        // payload length is stored little-endian in header bytes 4-5, XOR-masked
                        int payloadLength = ((headerBuffer[4] & 255) + ((headerBuffer[5] & 255) << 8)) ^ 42405;
                        NetworkLink.setPayloadBuffer(linkRef, new byte[payloadLength]);
                        NetworkLink.setPayloadPos(linkRef, 0);
                    }
                }
                // Fills the rest of the payload; if the stream ends first the frame stays
                // incomplete, and the buffer is dropped below either way.
                if (NetworkLink.payloadPos(linkRef) < NetworkLink.payloadBuffer(linkRef).length) {
                    while (true) {
                        int readBytes = NetworkLink.inputStream(linkRef).read(NetworkLink.payloadBuffer(linkRef), NetworkLink.payloadPos(linkRef), NetworkLink.payloadBuffer(linkRef).length - NetworkLink.payloadPos(linkRef));
                        if (readBytes == -1) {
                            break;
                        }
                        NetworkLink.addPayloadPos(linkRef, readBytes);
                        if (NetworkLink.payloadPos(linkRef) >= NetworkLink.payloadBuffer(linkRef).length) {
                            break;
                        }
                    }
                }
                if (NetworkLink.payloadPos(linkRef) >= NetworkLink.payloadBuffer(linkRef).length) {
                    // Only a complete payload is processed; each received frame also clears the
                    // failure count and stamps the current tick through markWritten.
                    MainCanvas.decryptPayload(NetworkLink.payloadBuffer(linkRef), headerBuffer[4]);
                    NetworkLink.handlePayload(linkRef, NetworkLink.payloadBuffer(linkRef));
                    byte[] headerCopy = new byte[4];
                    System.arraycopy(headerBuffer, 0, headerCopy, 0, headerCopy.length);
                    MainCanvas.receivedHeaders.addElement(headerCopy);
                    NetworkLink.setFailures(0);
                    NetworkLink.markWritten(MainCanvas.frameTick);
                }
                NetworkLink.setPayloadBuffer(linkRef, null);
                Thread.yield();
                // run is synchronized, so the thread holds its own monitor and wait(10) can pause
                // for about 10 ms without an IllegalMonitorStateException.
                wait(10);
            }
            if (NetworkLink.inputStream(linkRef) != null) {
                NetworkLink.inputStream(linkRef).close();
                NetworkLink.setInputStream(linkRef, null);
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
