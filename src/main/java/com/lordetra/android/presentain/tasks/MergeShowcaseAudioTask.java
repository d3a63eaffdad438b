package com.lordetra.android.presentain.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Joins the audio parts of a showcase, recorded by MediaRecorder in one part per recording run, into
 * the first part's file, then deletes the other parts. The parts are MPEG-4 (AAC) or 3GP (AMR)
 * files, both ISO base media files with one audio track: the joined file keeps the first part's
 * ftyp and track description and holds the samples of all parts one after the other, with sample
 * tables and durations rebuilt to match (ftyp, mdat, moov).
 *
 * A part that is missing, empty or not a finished recording (no moov) is left out. If the join
 * fails, all parts stay as they are. The callback runs on the UI thread in every case.
 */
public class MergeShowcaseAudioTask extends AsyncTask<Void, Void, Void> {

    public interface MergeShowcaseAudioCallback {
        void onMergeShowcaseAudioComplete();
    }

    private static final String TAG = "MergeShowcaseAudioTask";
    private static final List<String> CONTAINERS = Arrays.asList("moov", "trak", "mdia", "minf", "stbl");

    private final List<String> files;
    private final MergeShowcaseAudioCallback callback;

    /**
     * files are the part paths in recording order; the result is written to the first. The join
     * needs nothing from the context.
     */
    public MergeShowcaseAudioTask(List<String> files, Context context, MergeShowcaseAudioCallback callback) {
        this.files = new ArrayList<String>(files);
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (files.size() < 2) {
            return null;
        }
        List<Part> parts = new ArrayList<Part>();
        for (String path : files) {
            File file = new File(path);
            if (!file.isFile() || file.length() == 0) {
                Log.w(TAG, "skipping missing audio part " + path);
                continue;
            }
            try {
                parts.add(Part.read(file));
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "skipping unreadable audio part " + path + ": " + e.toString());
            }
        }
        if (parts.isEmpty()) {
            return null;
        }
        try {
            join(parts, new File(files.get(0)));
            for (int i = 1; i < files.size(); i++) {
                new File(files.get(i)).delete();
            }
        } catch (IOException e) {
            Log.e(TAG, "merging audio failed: " + e.toString());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (callback != null) {
            callback.onMergeShowcaseAudioComplete();
        }
    }

    /**
     * Writes ftyp, one mdat with every part's chunks in order, and the first part's moov with the
     * rebuilt tables, to a temporary file that then replaces target.
     */
    private static void join(List<Part> parts, File target) throws IOException {
        Part first = parts.get(0);
        long dataSize = 0;
        int sampleCount = 0;
        int chunkCount = 0;
        int sttsCount = 0;
        int stscCount = 0;
        long movieDuration = 0;
        long trackDuration = 0;
        long mediaDuration = 0;
        for (Part part : parts) {
            for (int size : part.sizes) {
                dataSize += size;
            }
            sampleCount += part.sizes.length;
            chunkCount += part.offsets.length;
            sttsCount += part.stts.length / 2;
            stscCount += part.stsc.length / 3;
            movieDuration += getDuration(part.mvhd, 16);
            trackDuration += getDuration(part.tkhd, 20);
            mediaDuration += getDuration(part.mdhd, 16);
        }

        Table stts = new Table(sttsCount);
        Table stsc = new Table(stscCount);
        Table stsz = new Table(-1);
        stsz.out.writeInt(0); // every sample has its own size
        stsz.out.writeInt(sampleCount);
        Table stco = new Table(chunkCount);

        byte[] ftyp = first.ftyp.toBytes();
        boolean largeMdat = dataSize + 8 > 0xFFFFFFFFL;
        long dataStart = ftyp.length + (largeMdat ? 16 : 8);

        File tmp = new File(target.getPath() + ".merge");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
        try {
            out.write(ftyp);
            if (largeMdat) {
                out.writeInt(1);
                out.writeBytes("mdat");
                out.writeLong(dataSize + 16);
            } else {
                out.writeInt((int) (dataSize + 8));
                out.writeBytes("mdat");
            }

            byte[] buffer = new byte[64 * 1024];
            long written = 0;
            int chunkBase = 0;
            for (Part part : parts) {
                RandomAccessFile in = new RandomAccessFile(part.file, "r");
                try {
                    int sample = 0;
                    for (int chunk = 0; chunk < part.offsets.length; chunk++) {
                        long bytes = 0;
                        for (int k = 0; k < part.chunkSamples[chunk]; k++) {
                            bytes += part.sizes[sample++];
                        }
                        stco.out.writeInt((int) (dataStart + written));
                        in.seek(part.offsets[chunk]);
                        long left = bytes;
                        while (left > 0) {
                            int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                            if (n < 0) {
                                throw new IOException("audio part ends inside its data: " + part.file);
                            }
                            out.write(buffer, 0, n);
                            left -= n;
                        }
                        written += bytes;
                    }
                } finally {
                    in.close();
                }
                for (int i = 0; i < part.stsc.length; i += 3) {
                    stsc.out.writeInt(part.stsc[i] + chunkBase);
                    stsc.out.writeInt(part.stsc[i + 1]);
                    stsc.out.writeInt(1); // all parts share the first part's sample description
                }
                for (int value : part.stts) {
                    stts.out.writeInt(value);
                }
                for (int size : part.sizes) {
                    stsz.out.writeInt(size);
                }
                chunkBase += part.offsets.length;
            }

            setDuration(first.mvhd, 16, movieDuration);
            setDuration(first.tkhd, 20, trackDuration);
            setDuration(first.mdhd, 16, mediaDuration);
            // The merged file holds only the audio track; an edit list would no longer fit it.
            Iterator<Box> it = first.moov.children.iterator();
            while (it.hasNext()) {
                Box box = it.next();
                if (box.type.equals("trak") && box != first.trak) {
                    it.remove();
                }
            }
            it = first.trak.children.iterator();
            while (it.hasNext()) {
                if (it.next().type.equals("edts")) {
                    it.remove();
                }
            }
            first.stbl.children = new ArrayList<Box>(Arrays.asList(first.stbl.child("stsd"),
                    stts.toBox("stts"), stsc.toBox("stsc"), stsz.toBox("stsz"), stco.toBox("stco")));
            out.write(first.moov.toBytes());
        } finally {
            out.close();
        }
        if (!tmp.renameTo(target)) {
            tmp.delete();
            throw new IOException("could not replace " + target);
        }
    }

    /**
     * Duration field of mvhd and mdhd (at 16 in version 0) or tkhd (at 20); version 1 boxes hold
     * it as 64 bits, 8 bytes further on.
     */
    private static long getDuration(Box box, int v0Offset) {
        ByteBuffer buffer = ByteBuffer.wrap(box.data);
        return box.data[0] == 1 ? buffer.getLong(v0Offset + 8) : buffer.getInt(v0Offset) & 0xFFFFFFFFL;
    }

    private static void setDuration(Box box, int v0Offset, long duration) {
        ByteBuffer buffer = ByteBuffer.wrap(box.data);
        if (box.data[0] == 1) {
            buffer.putLong(v0Offset + 8, duration);
        } else {
            buffer.putInt(v0Offset, (int) duration);
        }
    }

    /**
     * A full box's payload being written: version and flags 0, then the entry count (unless
     * count is negative), then the entries.
     */
    private static class Table {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        Table(int count) throws IOException {
            out.writeInt(0);
            if (count >= 0) {
                out.writeInt(count);
            }
        }

        Box toBox(String type) {
            Box box = new Box(type);
            box.data = bytes.toByteArray();
            return box;
        }
    }

    /**
     * An ISO box: a container's children, or any other box's payload as it is.
     */
    private static class Box {
        final String type;
        byte[] data;
        List<Box> children;

        Box(String type) {
            this.type = type;
        }

        static Box parse(String type, byte[] data) throws IOException {
            Box box = new Box(type);
            if (!CONTAINERS.contains(type)) {
                box.data = data;
                return box;
            }
            box.children = new ArrayList<Box>();
            ByteBuffer buffer = ByteBuffer.wrap(data);
            while (buffer.remaining() >= 8) {
                long size = buffer.getInt() & 0xFFFFFFFFL;
                byte[] fourcc = new byte[4];
                buffer.get(fourcc);
                int header = 8;
                if (size == 1) {
                    size = buffer.getLong();
                    header = 16;
                } else if (size == 0) {
                    size = header + buffer.remaining();
                }
                if (size < header || size - header > buffer.remaining()) {
                    throw new IOException("bad box size in " + type);
                }
                byte[] childData = new byte[(int) (size - header)];
                buffer.get(childData);
                box.children.add(parse(new String(fourcc, "ISO-8859-1"), childData));
            }
            return box;
        }

        Box child(String childType) throws IOException {
            if (children != null) {
                for (Box box : children) {
                    if (box.type.equals(childType)) {
                        return box;
                    }
                }
            }
            throw new IOException("no " + childType + " in " + type);
        }

        int size() {
            int size = 8;
            if (children == null) {
                size += data.length;
            } else {
                for (Box box : children) {
                    size += box.size();
                }
            }
            return size;
        }

        void write(DataOutputStream out) throws IOException {
            out.writeInt(size());
            out.writeBytes(type);
            if (children == null) {
                out.write(data);
            } else {
                for (Box box : children) {
                    box.write(out);
                }
            }
        }

        byte[] toBytes() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(size());
            write(new DataOutputStream(bytes));
            return bytes.toByteArray();
        }
    }

    /**
     * One recorded part: its ftyp and moov, and the sample tables of its (first) track.
     */
    private static class Part {
        File file;
        Box ftyp;
        Box moov;
        Box mvhd;
        Box trak;
        Box tkhd;
        Box mdhd;
        Box stbl;
        /** stts pairs: sample count, sample delta. */
        int[] stts;
        /** stsc triples: first chunk (from 1), samples per chunk, sample description index. */
        int[] stsc;
        int[] sizes;
        long[] offsets;
        /** Number of samples in each chunk, worked out from stsc. */
        int[] chunkSamples;

        static Part read(File file) throws IOException {
            Part part = new Part();
            part.file = file;
            RandomAccessFile in = new RandomAccessFile(file, "r");
            try {
                long length = in.length();
                long pos = 0;
                while (pos + 8 <= length) {
                    in.seek(pos);
                    long size = in.readInt() & 0xFFFFFFFFL;
                    byte[] fourcc = new byte[4];
                    in.readFully(fourcc);
                    String type = new String(fourcc, "ISO-8859-1");
                    int header = 8;
                    if (size == 1) {
                        size = in.readLong();
                        header = 16;
                    } else if (size == 0) {
                        size = length - pos;
                    }
                    if (size < header || pos + size > length) {
                        throw new IOException("bad box size");
                    }
                    if (type.equals("ftyp") || type.equals("moov")) {
                        byte[] data = new byte[(int) (size - header)];
                        in.readFully(data);
                        if (type.equals("ftyp")) {
                            part.ftyp = Box.parse(type, data);
                        } else {
                            part.moov = Box.parse(type, data);
                        }
                    }
                    pos += size;
                }
            } finally {
                in.close();
            }
            if (part.ftyp == null || part.moov == null) {
                throw new IOException("not a finished recording");
            }
            part.readTables();
            return part;
        }

        private void readTables() throws IOException {
            mvhd = moov.child("mvhd");
            trak = moov.child("trak");
            tkhd = trak.child("tkhd");
            Box mdia = trak.child("mdia");
            mdhd = mdia.child("mdhd");
            stbl = mdia.child("minf").child("stbl");

            ByteBuffer buffer = ByteBuffer.wrap(stbl.child("stts").data);
            buffer.getInt();
            stts = new int[buffer.getInt() * 2];
            buffer.asIntBuffer().get(stts);

            buffer = ByteBuffer.wrap(stbl.child("stsc").data);
            buffer.getInt();
            stsc = new int[buffer.getInt() * 3];
            buffer.asIntBuffer().get(stsc);

            buffer = ByteBuffer.wrap(stbl.child("stsz").data);
            buffer.getInt();
            int sampleSize = buffer.getInt();
            sizes = new int[buffer.getInt()];
            if (sampleSize != 0) {
                Arrays.fill(sizes, sampleSize);
            } else {
                buffer.asIntBuffer().get(sizes);
            }

            boolean co64 = false;
            for (Box box : stbl.children) {
                co64 |= box.type.equals("co64");
            }
            buffer = ByteBuffer.wrap(stbl.child(co64 ? "co64" : "stco").data);
            buffer.getInt();
            offsets = new long[buffer.getInt()];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = co64 ? buffer.getLong() : buffer.getInt() & 0xFFFFFFFFL;
            }

            chunkSamples = new int[offsets.length];
            int total = 0;
            for (int i = 0; i < stsc.length; i += 3) {
                int end = i + 3 < stsc.length ? stsc[i + 3] - 1 : offsets.length;
                for (int chunk = stsc[i] - 1; chunk < end && chunk < offsets.length; chunk++) {
                    chunkSamples[chunk] = stsc[i + 1];
                    total += stsc[i + 1];
                }
            }
            if (total != sizes.length) {
                throw new IOException("sample tables don't agree");
            }
        }
    }
}
