package com.example.yeelens.network;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Hands image and audio packets from producer threads to one MediaSink on a single worker thread.
 * Data is copied into pooled buffers, so producers can reuse their own arrays.
 */
public final class StreamDispatcher implements Runnable {

    private BufferPool imagePool;   // Pool for image packets
    private BufferPool audioPool;   // Pool for audio packets

    private MediaSink listener;
    private volatile boolean running;
    private volatile boolean stopped;
    private Thread worker;
    /**
     * Holds ImagePacket and AudioPacket objects in arrival order. Every offer and poll happens
     * under this object's lock.
     */
    private Queue packetQueue;      // Queue for packets

    // Constructor
    StreamDispatcher() {

        listener = null;
        running = false;
        stopped = true;
        worker = null;

        //Create the queue
        packetQueue = new LinkedList();

        // Create the image packet pool
        imagePool = new BufferPool(this, 1382400);
        imagePool.allocate(10);

        // Create the audio packet pool
        audioPool = new BufferPool(this, 1024);
        audioPool.allocate(10);
    }

    // Worker thread routine
    @Override
    public final void run() {
        int status = 0;

        // Dispatching
        while (!stopped) {
            status = dispatchNext();
            // Sleeps only when nothing was dispatched, so a backlog drains without pauses.
            // Interrupts are ignored; only the stopped flag ends the loop.
            if (status <= 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e1) {
                }
            }
        }

        // stop() waits for this after join.
        running = false;
    }

    // Queue the image packet
    final synchronized int queueImage(byte[] buffer, int width, int height, int format) {
        byte[] data;
        int size;
        int index;
        //Drop the packet if the queue size is more than 5
        if(packetQueue.size() > 5) {
            // Up to six packets may wait. Further images are dropped before any slot is taken.
            return 0;
        }

        // Computed in long so width*height*3 cannot overflow int. For example, 1280x720 gives
        // 1382400 bytes, exactly one image slot.
        long frameSize = (long) width * height * 3 / 2;
        if (width < 0 || height < 0 || buffer == null || frameSize > buffer.length) {
            return 0;
        }
        size = (int) frameSize;

        // Get an image packet
        index = imagePool.acquire();
        if (index != -1) {
            // A frame larger than a slot is rejected and the slot handed back.
            if (size > imagePool.slots[index].data.length) {
                imagePool.release(index);
                return 0;
            }
            // Create a new image packet
            ImagePacket p = new ImagePacket(this);
            p.width = width;
            p.height = height;
            p.format = format;
            p.bufferIndex = index;
            data = p.data = imagePool.slots[index].data;

            // Queue the data
            System.arraycopy(buffer, 0, data, 0, size);
            // The packet keeps its slot until dispatchNext or drainQueue releases it.
            packetQueue.offer(p);

            return 1;
        }
        // Try again
        return 0;
    }

    // Queue the audio packet
    final synchronized int queueAudio(byte[] buffer, int length, int format) {
        byte[] data;
        int index;

        // Audio has no queue-length cap; only the pool's free slots limit it.
        if (length < 0 || buffer == null || length > buffer.length) {
            return 0;
        }

        // Get an audio packet
        index = audioPool.acquire();
        if (index != -1) {
            if (length > audioPool.slots[index].data.length) {
                audioPool.release(index);
                return 0;
            }
            // Create a new audio packet
            AudioPacket p = new AudioPacket(this);
            p.length = length;
            p.format = format;
            p.bufferIndex = index;
            data = p.data = audioPool.slots[index].data;

            // Queue the data
            System.arraycopy(buffer, 0, data, 0, length);
            packetQueue.offer(p);
        }

        return 0;
    }

    // Start the monitoring thread
    final int start(MediaSink mediaListener) {
        // Drain the packet queue
        this.drainQueue();

        // Spawn the worker thread
        listener = mediaListener;
        // The queue was drained above, before the new listener is set, so packets from an earlier
        // run never reach it.
        running = true;
        stopped = false;
        worker = new Thread(this);
        worker.start();

        return 0;
    }

    // Stop the monitoring thread
    final int stop() {
        // Stop the worker thread
        stopped = true;
        try {
            // Joins first, then also waits until run() has cleared running.
            worker.join();
            while (running) {
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
        }

        // Clear the packet queue
        synchronized (this) {
            packetQueue.clear();
        }

        // Cleared packets keep their slots marked in use until the next start() runs drainQueue,
        // which frees every slot.
        return 0;
    }

    /**
     * Synchronized with the queue methods because LinkedList is not thread-safe. Callers then use
     * the packet outside the lock.
     */
    private synchronized Packet pollPacket() {
        // Grab a packet
        if (packetQueue.size() > 0) {
            return (Packet) packetQueue.poll();
        } else
            return null;
    }

    // Remove all packets from the packet queue
    private int drainQueue() {
        Packet p;

        // Drain the packet queue
        while ((p = pollPacket()) != null) {
            // Inspect the packet
            switch (p.kind()) {
                // Video packet
                case Packet.IMAGE: {
                    ImagePacket q = (ImagePacket) p;
                    imagePool.release(q.bufferIndex);
                    break;
                }
                // Audio packet
                case Packet.AUDIO: {
                    AudioPacket q = (AudioPacket) p;
                    audioPool.release(q.bufferIndex);
                    break;
                }
                default:
                    break;
            }
        }

        // Frees every slot, even ones no queued packet referenced. This runs only from start(),
        // before the new worker starts.
        imagePool.releaseAll();
        audioPool.releaseAll();

        return 0;
    }

    // Dispatch a frame
    private int dispatchNext() {
        // Returns 1 when a packet was consumed and 0 when the queue was empty. Callbacks run
        // without the lock, so producers are not blocked.
        Packet p;
        int status = 0;
        byte[] data;
        int length;
        int width;
        int height;
        int format;

        // Grab a packet
        if ((p = pollPacket()) == null) {

            return status;
        }

        // Inspect the packet
        switch (p.kind()) {
            // Audio packet
            case Packet.AUDIO: {
                // Grab the audio packet data
                AudioPacket q = (AudioPacket) p;
                data = q.data;
                length = q.length;
                format = q.format;
                listener.OnAudioData(data, length, format);

                // The slot is freed only after the callback returns. The sink must not keep the
                // array, because the slot will be reused.
                audioPool.release(q.bufferIndex);

                status = 1;
                break;
            }
            // Image packet
            case Packet.IMAGE: {
                // Dispatch the video packet
                ImagePacket q = (ImagePacket) p;
                data = q.data;
                width = q.width;
                height = q.height;
                format = q.format;
                // This is the full slot length. Only the first width*height*3/2 bytes come from
                // the queued frame.
                length = data.length;
                listener.OnImageData(data, width, height, format, length);

                imagePool.release(q.bufferIndex);
                status = 1;
                break;
            }
            // Unknown kinds are discarded but still count as progress.
            default:
                status = 1;
                break;
        }

        return status;
    }
}
