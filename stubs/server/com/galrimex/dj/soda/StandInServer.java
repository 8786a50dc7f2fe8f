/*
 * One HttpServer context sends every path through handle, which always closes the exchange; only
 * /stream runs for long, and it keeps the listener counters that /7.html reports.
 */
package com.galrimex.dj.soda;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the remote servers the track arrays point at (res/values/tracks.xml): it serves an
 * M3U and a PLS playlist, an RSS podcast feed, generated WAV tones, a live stream of tones and the
 * stream's SHOUTcast v1 status page /7.html, built from its own listener counts and the title of
 * the tone it is streaming.
 *
 * Start: java stubs/server/com/galrimex/dj/soda/StandInServer.java [port]
 * Settings: port (argument or -Dstandin.port, default 8765), -Dstandin.host (default localhost),
 * -Dstandin.streamSeconds (how long one stream connection lasts, default 60).
 */
public class StandInServer
{
    public static final int DEFAULT_PORT = 8765;

    private static final int SAMPLE_RATE = 8000;
    private static final int MAX_LISTENERS = 32;
    private static final int SECONDS_PER_SONG = 5;
    private static final int[] STREAM_TONES = { 440, 554, 659 };

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final long startMillis = System.currentTimeMillis();
    private final long streamMillis;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> uniqueListeners = Collections.synchronizedSet(new HashSet<String>());

    public StandInServer(String host, int port, long streamMillis) throws IOException
    {
        this.streamMillis = streamMillis;
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static StandInServer start(int port) throws IOException
    {
        StandInServer standIn = new StandInServer(System.getProperty("standin.host", "localhost"), port,
                                                  Long.getLong("standin.streamSeconds", 60) * 1000);
        standIn.server.start();
        return standIn;
    }

    /** Starts the server in this process on its port, unless something already listens there. */
    public static synchronized void ensureRunning()
    {
        int port = Integer.getInteger("standin.port", DEFAULT_PORT);
        try (Socket socket = new Socket(System.getProperty("standin.host", "localhost"), port))
        {
            return;
        }
        catch (IOException e)
        {
            try
            {
                start(port);
            }
            catch (IOException startFailed)
            {
                throw new UncheckedIOException(startFailed);
            }
        }
    }

    public void stop()
    {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", DEFAULT_PORT);
        start(port);
        System.out.println("Stand-in server on http://" + System.getProperty("standin.host", "localhost") + ":" + port + "/");
    }

    /** The tone the stream plays now: the songs follow each other every few seconds. */
    private String songTitle()
    {
        return "Tone " + songFrequency() + " Hz";
    }

    private int songFrequency()
    {
        long song = (System.currentTimeMillis() - startMillis) / 1000 / SECONDS_PER_SONG;
        return STREAM_TONES[(int)(song % STREAM_TONES.length)];
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getPath();
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            if (path.equals("/playlist.m3u"))
            {
                send(exchange, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:1,Tone 523 Hz\naudio/tone-523.wav\n"
                     + "#EXTINF:1,Tone 587 Hz\naudio/tone-587.wav\n");
            }
            else if (path.equals("/playlist.pls"))
            {
                send(exchange, "audio/x-scpls", "[playlist]\nFile1=audio/tone-659.wav\nTitle1=Tone 659 Hz\nLength1=1\n"
                     + "File2=audio/tone-698.wav\nTitle2=Tone 698 Hz\nLength2=1\nNumberOfEntries=2\nVersion=2\n");
            }
            else if (path.equals("/feed.xml"))
            {
                send(exchange, "application/rss+xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                     + "<rss version=\"2.0\"><channel><title>Stand-in podcast</title>"
                     + episode(base, 1, 784) + episode(base, 2, 831) + "</channel></rss>\n");
            }
            else if (path.matches("/audio/tone-\\d{3,4}\\.wav"))
            {
                byte[] wav = wav(Integer.parseInt(path.replaceAll("\\D", "")), SAMPLE_RATE / 2);
                exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
                exchange.sendResponseHeaders(200, wav.length);
                exchange.getResponseBody().write(wav);
            }
            else if (path.equals("/7.html"))
            {
                // The second field, the stream status, is fixed at 1 here, whereas a SHOUTcast v1
                // server reports 0 when no source is connected; the bitrate field works out as
                // 8000 * 8 / 1000 = 64.
                send(exchange, "text/html", "<html><body>" + listeners.get() + ",1," + peakListeners.get() + ","
                     + MAX_LISTENERS + "," + uniqueListeners.size() + "," + (SAMPLE_RATE * 8 / 1000) + ","
                     + songTitle() + "</body></html>");
            }
            else if (path.equals("/stream"))
            {
                stream(exchange);
            }
            else
            {
                exchange.sendResponseHeaders(404, -1);
            }
        }
        finally
        {
            exchange.close();
        }
    }

    private static String episode(String base, int number, int frequency)
    {
        return "<item><title>Episode " + number + "</title><description>A " + frequency
               + " Hz tone</description><enclosure url=\"" + base + "audio/tone-" + frequency
               + ".wav\" type=\"audio/x-wav\" length=\"" + (44 + SAMPLE_RATE / 2) + "\"/></item>";
    }

    private static void send(HttpExchange exchange, String type, String text) throws IOException
    {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** Real-time 8 kHz 8-bit WAV, sent in chunks of a tenth of a second, until the time limit. */
    private void stream(HttpExchange exchange) throws IOException
    {
        int count = listeners.incrementAndGet();
        peakListeners.accumulateAndGet(count, Math::max);
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        try
        {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            // Only icy-name and icy-br are sent: unlike SHOUTcast, no icy-metaint header and no
            // in-band titles follow, even when the client asks for them with Icy-MetaData, so
            // players get the title only from /7.html.
            exchange.getResponseHeaders().set("icy-name", "Stand-in radio");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(SAMPLE_RATE * 8 / 1000));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // The data length is fixed near the 32-bit limit because the stream has no known end,
            // yet the connection stops after streamMillis, unlike a SHOUTcast stream, which runs
            // until its source leaves.
            out.write(wavHeader(Integer.MAX_VALUE - 44));
            long end = System.currentTimeMillis() + streamMillis;
            long sample = 0;
            while (System.currentTimeMillis() < end)
            {
                out.write(tone(songFrequency(), sample, SAMPLE_RATE / 10));
                out.flush();
                sample += SAMPLE_RATE / 10;
                Thread.sleep(100);
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        catch (IOException e)
        {
            // The listener hung up.
        }
        finally
        {
            listeners.decrementAndGet();
        }
    }

    static byte[] wav(int frequency, int samples)
    {
        byte[] header = wavHeader(samples);
        byte[] data = tone(frequency, 0, samples);
        byte[] wav = new byte[header.length + data.length];
        System.arraycopy(header, 0, wav, 0, header.length);
        System.arraycopy(data, 0, wav, header.length, data.length);
        return wav;
    }

    private static byte[] wavHeader(int dataBytes)
    {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataBytes);
        header.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short)1).putShort((short)1);
        header.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE).putShort((short)1).putShort((short)8);
        header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes);
        return header.array();
    }

    private static byte[] tone(int frequency, long firstSample, int samples)
    {
        byte[] data = new byte[samples];
        for (int i = 0; i < samples; i++)
        {
            data[i] = (byte)(128 + 90 * Math.sin(2 * Math.PI * frequency * (firstSample + i) / SAMPLE_RATE));
        }
        return data;
    }
}
