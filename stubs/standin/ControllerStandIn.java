/*
 * Stand-in for the USB MIDI controller (DDJ-S1 Next) that TalriVio updates; not part of the program.
 * Java Sound finds it as a MidiDeviceProvider (META-INF/services): an input and an output port of one
 * name, as a USB MIDI port shows up. It plays the device's side of the program's protocol on its own
 * thread. Settings, system properties read when the program opens the ports:
 *   standin.vid, standin.pid    its identity (default updater.bin's: 0xFFF0, 0x0001)
 *   standin.version             its current version, 4 bytes (default 0x01000100: Ver. 1.01)
 *   standin.start, standin.end  first and last address of its flash (default updater.bin's: 0x30, 0x42F)
 *   standin.unplugMs            from then on it answers nothing, as a pulled cable (default: never)
 *   standin.busy                true: another program holds its ports, opening them fails (default: false)
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;
import javax.sound.midi.spi.MidiDeviceProvider;

public class ControllerStandIn extends MidiDeviceProvider {

    static final Port INPUT = new Port(true), OUTPUT = new Port(false);
    /** what the device has written to its flash, from its start address on */
    public static final ByteArrayOutputStream flash = new ByteArrayOutputStream();
    static final BlockingQueue<ShortMessage> received = new LinkedBlockingQueue<>();
    static final ByteArrayOutputStream block = new ByteArrayOutputStream();
    static volatile Receiver program;
    static int vid, pid, version, start, end, address, echo, blockSum, checkSum, flashSum;
    static long unplugAt;

    @Override
    public MidiDevice.Info[] getDeviceInfo() {
        return new MidiDevice.Info[] {INPUT.info, OUTPUT.info};
    }

    @Override
    public MidiDevice getDevice(MidiDevice.Info info) {
        // Any other info gives the output port in this stub. MidiDeviceProvider.getDevice throws
        // IllegalArgumentException for info it does not supply.
        return info == INPUT.info ? INPUT : OUTPUT;
    }

    /** the cable is plugged in: read the settings and start answering */
    static void plugIn() {
        vid = Integer.getInteger("standin.vid", 0xFFF0);
        pid = Integer.getInteger("standin.pid", 0x0001);
        version = Integer.getInteger("standin.version", 0x01000100);
        start = Integer.getInteger("standin.start", 0x30);
        end = Integer.getInteger("standin.end", 0x42F);
        unplugAt = System.currentTimeMillis() + Long.getLong("standin.unplugMs", Long.MAX_VALUE / 2);
        Thread device = new Thread(() -> {
            try {
                while (true) {
                    ShortMessage message = received.take();
                    if (System.currentTimeMillis() < unplugAt) answer(message);
                }
            } catch (InterruptedException e) {
            }
        }, "DDJ-S1 Next stand-in");
        device.setDaemon(true);
        device.start();
    }

    /** one byte a note-on message: data1 the high nibble, data2 the low one, the channel names the field */
    static void answer(ShortMessage message) throws InterruptedException {
        int data = message.getData1() << 4 | message.getData2();
        switch (message.getChannel()) {
            case 3: // last of the four VID/PID query bytes: tell who it is
                send(0, vid >> 8); send(1, vid); send(2, pid >> 8); send(3, pid);
                for (int channel = 4; channel <= 7; channel++) send(channel, version >> (8 * (7 - channel)));
                break;
            case 8: echo = data; block.reset(); blockSum = 0; break;
            case 9: case 10: echo = echo << 8 | data; break;
            case 11: block.write(data); blockSum += data; break;
            case 12: checkSum = data; break;
            case 13:
                checkSum = checkSum << 8 | data;
                if (echo != address || block.size() != 128 || checkSum != (blockSum & 0xFFFF)) {
                    sendRaw(0x9F, 0x7F, 0x04); // error
                    break;
                }
                Thread.sleep(10); // writing a block to flash takes a device some time
                flash.writeBytes(block.toByteArray());
                flashSum += blockSum;
                address += 128;
                if (address <= end) {
                    requestBlock();
                } else {
                    System.out.printf("DDJ-S1 Next stand-in: flash written, %d bytes at 0x%04X..0x%04X, sum 0x%X%n",
                        flash.size(), start, address - 1, flashSum);
                    sendRaw(0x9F, 0x7F, 0x03); // complete
                }
                break;
            case 15:
                if (message.getData1() == 0x7F && message.getData2() == 0x01) sendRaw(0x9F, 0x7F, 0x01); // keep-alive
                if (message.getData1() == 0x7F && message.getData2() == 0x02) { // start the update
                    address = start;
                    requestBlock();
                }
                break;
            default: break;
        }
    }

    static void requestBlock() {
        send(8, address >> 16); send(9, address >> 8); send(10, address);
    }

    static void send(int channel, int value) {
        sendRaw(0x90 | channel, (value >> 4) & 0x0F, value & 0x0F);
    }

    static void sendRaw(int status, int data1, int data2) {
        try {
            program.send(new ShortMessage(status, data1, data2), -1);
        } catch (InvalidMidiDataException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** one port of the controller: the input has transmitters only, the output receivers only */
    static class Port implements MidiDevice {
        final MidiDevice.Info info = new MidiDevice.Info("DDJ-S1 Next", "stand-in", "USB MIDI controller stand-in", "1.0") { };
        final boolean input;
        boolean open;

        Port(boolean input) {
            this.input = input;
        }

        public MidiDevice.Info getDeviceInfo() { return info; }
        public void open() throws MidiUnavailableException {
            if (Boolean.getBoolean("standin.busy")) throw new MidiUnavailableException("in use by another program");
            if (!input && !open) plugIn();
            open = true;
        }
        public void close() { open = false; }
        public boolean isOpen() { return open; }
        public long getMicrosecondPosition() { return -1; }
        public int getMaxReceivers() { return input ? 0 : -1; }
        public int getMaxTransmitters() { return input ? -1 : 0; }
        /**
         * Always empty in this stub, even after getReceiver or getTransmitter. A real MidiDevice
         * lists the ones it has open.
         */
        public List<Receiver> getReceivers() { return List.of(); }
        public List<Transmitter> getTransmitters() { return List.of(); }

        public Receiver getReceiver() {
            return new Receiver() {
                // Messages still go through after close in this stub. Receiver.send on a closed
                // receiver throws IllegalStateException.
                public void send(MidiMessage message, long timeStamp) {
                    if (message instanceof ShortMessage) received.add((ShortMessage) message);
                }
                public void close() { }
            };
        }

        public Transmitter getTransmitter() {
            return new Transmitter() {
                public void setReceiver(Receiver receiver) { program = receiver; }
                public Receiver getReceiver() { return program; }
                public void close() { }
            };
        }
    }
}
