/*
 * Stand-in for the card reader in the audio jack, a device that is not rebuilt here. Under
 * Robolectric it plugs in and out (the sticky headset broadcast), listens to what the phone plays
 * (ShadowAudioTrack's listener) and answers through the microphone (ShadowAudioRecord's source, at
 * that AudioRecord's own sample rate, paced like a microphone). It hears the phone with the
 * project's own decoder (wavParser) at each baud rate and polarity, and answers in the framing the
 * phone reads (CommandManage.encodeMessage) at the baud rate and polarity that the phone spoke:
 * once powered, its power-up string; ACK to set baud rate; the power-up string, the long string
 * and the settings when asked; and a swiped card's data.
 */
package stubs;

import IDTech.MSR.uniMag.CommandManage;
import IDTech.MSR.uniMag.UniMagTools.uniMagSDKToolsHelper;
import IDTech.MSR.uniMag.UniMagTools.wavParser;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;

import com.zallatia.unimag.util.DataUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

public class CardReaderStandIn implements ShadowAudioTrack.OnAudioDataWrittenListener {
    public static final String POWERUP_STRING = "IDTSPPMSR V1.0";
    /** Without power for this long, the reader restarts. */
    private static final long POWER_LOSS_MS = 150;
    private static final int[] BAUD_RATES = {9600, 4800, 2400};

    private final Context context;
    private volatile boolean mute = false;
    private volatile int baudRate = 9600;
    private volatile int direction = 0;
    private AudioTrack poweredBy = null;
    private long lastPowered = 0;
    private int decoderRate = 0;
    private final List<wavParser> decoders = new ArrayList<>();
    private final ConcurrentLinkedQueue<Object[]> replies = new ConcurrentLinkedQueue<>();
    private final Map<AudioRecord, Microphone> microphones = Collections.synchronizedMap(new WeakHashMap<>());
    /** What it heard: "power" for each power-up, then each command's letter. */
    public final List<String> heard = Collections.synchronizedList(new ArrayList<>());

    public CardReaderStandIn(Context context) {
        this.context = context;
    }

    /** A reader that never answers. */
    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public void plugIn() {
        ShadowAudioTrack.addAudioDataListener(this);
        ShadowAudioRecord.setSourceProvider(record -> microphones.computeIfAbsent(record, Microphone::new));
        headset(1);
    }

    public void unplug() {
        ShadowAudioTrack.removeAudioDataListener(this);
        replies.clear();
        headset(0);
    }

    private void headset(int state) {
        Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
        intent.putExtra("state", state);
        intent.putExtra("microphone", 1);
        intent.putExtra("name", "card reader");
        context.sendStickyBroadcast(intent);
    }

    /** The card data as the reader sends it: flag 0 (ASCII), the track text, CR. */
    public void swipe(String track) {
        byte[] text = track.getBytes(StandardCharsets.US_ASCII);
        byte[] data = new byte[text.length + 2];
        System.arraycopy(text, 0, data, 1, text.length);
        data[data.length - 1] = 0x0d;
        reply(data);
    }

    private void reply(byte[] data) {
        if (!mute) {
            replies.add(new Object[] {data, baudRate, direction});
        }
    }

    @Override
    public synchronized void onAudioDataWritten(AudioTrack track, byte[] bytes, AudioFormat format) {
        short[] samples = DataUtil.convertByteArrayToShortArray(bytes);
        boolean powered = false;
        for (short sample : samples) {
            powered |= Math.abs(sample) > 1000;
        }
        long now = System.currentTimeMillis();
        if (powered) {
            if (track != poweredBy || now - lastPowered > POWER_LOSS_MS) {
                heard.add("power");
                reply(POWERUP_STRING.getBytes(StandardCharsets.US_ASCII));
            }
            poweredBy = track;
            lastPowered = now;
        }
        if (format.getSampleRate() != decoderRate) {
            setDecoders(format.getSampleRate());
        }
        for (wavParser decoder : decoders) {
            decoder.wavDataParser(samples, samples.length);
        }
    }

    /** A decoder for each baud rate and polarity, set as auto config sets a profile. */
    private void setDecoders(int rate) {
        decoderRate = rate;
        decoders.clear();
        for (int baud : BAUD_RATES) {
            for (int polarity = 0; polarity < 2; polarity++) {
                wavParser decoder = new wavParser();
                short max = (short) (Math.round(1.0f * rate / baud) * 1.6);
                decoder.setMin((short) (max > 5 ? 2 : 0));
                decoder.setMax(max);
                decoder.setSampleRate(rate);
                decoder.setFrequenceAudio(rate);
                decoder.setBaudRate(baud);
                decoder.setParserSwitch(polarity);
                final int heardBaud = baud;
                final int heardPolarity = polarity;
                decoder.setMsgReceiver(new uniMagSDKToolsHelper() {
                    public void ProcessCommandReturn(byte[] command) {
                        command(command, heardBaud, heardPolarity);
                    }

                    public void WriteLogIntoFile(String message) {
                    }
                });
                decoders.add(decoder);
            }
        }
    }

    private void command(byte[] c, int heardBaud, int heardPolarity) {
        if (c.length != 5 || c[0] != 0x02 || c[3] != 0x03 || (c[0] ^ c[1] ^ c[2] ^ c[3]) != c[4]) {
            return;
        }
        heard.add(String.valueOf((char) c[1]));
        baudRate = heardBaud;
        direction = heardPolarity;
        switch (c[1]) {
            case CommandManage.CMD_SET_BAUD_RATE:
                reply(new byte[] {0x06});
                break;
            case CommandManage.CMD_GET_POWERUP_STRING:
                reply(POWERUP_STRING.getBytes(StandardCharsets.US_ASCII));
                break;
            case CommandManage.CMD_GET_LONG_STRING: {
                byte[] r = new byte[52];
                r[0] = 0x06;
                r[1] = 0x02;
                for (int i = 0; i < 48; i++) {
                    r[2 + i] = (byte) (i < 26 ? 'A' + i : 'a' + i - 26);
                }
                r[50] = 0x03;
                r[51] = 0x0d;
                reply(r);
                break;
            }
            case CommandManage.CMD_GET_SETTINGS: {
                byte[] r = {0x06, 0x02, 'S', CommandManage.baudRateCode(heardBaud), (byte) heardPolarity, 0x03, 0};
                for (int i = 0; i < 6; i++) {
                    r[6] ^= r[i];
                }
                reply(r);
                break;
            }
            default:
                break;
        }
    }

    /** The reader as one AudioRecord hears it: replies at that record's sample rate, then silence. */
    private class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final int rate;
        private short[] playing = null;
        private int position = 0;

        Microphone(AudioRecord record) {
            rate = record.getSampleRate();
        }

        @Override
        public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
            for (int i = 0; i < size; i++) {
                if (playing == null || position >= playing.length) {
                    Object[] r = replies.poll();
                    playing = r == null ? null : withSilence(CommandManage.encodeMessage((byte[]) r[0], rate, (Integer) r[1], (Integer) r[2]));
                    position = 0;
                }
                buffer[offset + i] = playing == null ? 0 : playing[position++];
            }
            try {
                Thread.sleep(size * 1000L / rate);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return size;
        }

        /** A quarter second of silence after a message, so that the next one comes in later buffers. */
        private short[] withSilence(short[] message) {
            short[] s = new short[message.length + rate / 4];
            System.arraycopy(message, 0, s, 0, message.length);
            return s;
        }
    }
}
