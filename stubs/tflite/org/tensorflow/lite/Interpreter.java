/*
 * Stand-in for the TensorFlow Lite runtime's org.tensorflow.lite.Interpreter. The real runtime is
 * a native library that exists only for Android, so it cannot load on this JVM. This pure-Java
 * replacement has only the members CatDetector calls. It reads the .tflite flatbuffer itself and
 * runs uint8-quantised models made of CONV_2D, DEPTHWISE_CONV_2D, ADD, CONCATENATION, RESHAPE and
 * LOGISTIC (float arithmetic re-rounded to each tensor's uint8 grid) followed by the
 * TFLite_Detection_PostProcess custom op, filling float outputs as TFLite does.
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class Interpreter {
    private static final int ADD = 0, CONCAT = 2, CONV = 3, DWCONV = 4, LOGISTIC = 14, RESHAPE = 22;

    private ByteBuffer fb;
    private final int[][] shape;
    private final int[] buf;          // position of each tensor's constant data vector, or 0
    private final float[] scale;
    private final int[] zero;
    private final int[] opCode;       // builtin code; -1 for a custom op (the post-process)
    private final int[][] opIn, opOut;
    private final int[] opOpts, opCustom;
    private final int[] inputs, outputs;
    private final int[][] weights;    // constant uint8 tensors minus their zero point, made once

    /**
     * Field numbers are those of TFLite's schema: Model {1 operator_codes, 2 subgraphs, 4 buffers},
     * OperatorCode {0 deprecated_builtin_code, 1 custom_code, 3 builtin_code}, SubGraph {0 tensors,
     * 1 inputs, 2 outputs, 3 operators}, Tensor {0 shape, 2 buffer, 4 quantization {2 scale,
     * 3 zero_point}}, Buffer {0 data}, Operator {0 opcode_index, 1 inputs, 2 outputs,
     * 4 builtin_options, 5 custom_options}.
     */
    public Interpreter(ByteBuffer model) {
        // Any ByteBuffer is accepted here, and only the first subgraph is read. The real
        // Interpreter throws IllegalArgumentException for a model buffer that is neither a direct
        // ByteBuffer nor a MappedByteBuffer.
        fb = model.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int root = fb.getInt(0);
        int[] codes = new int[len(ref(root, 1))];
        for (int i = 0; i < codes.length; i++) {
            int c = elem(ref(root, 1), i);
            codes[i] = Math.max(i8(c, 0, 0), i32(c, 3, 0));
            if (ref(c, 1) != 0) codes[i] = -1;
        }
        int sg = elem(ref(root, 2), 0), tv = ref(sg, 0), bv = ref(root, 4);
        int n = len(tv);
        shape = new int[n][];
        buf = new int[n];
        scale = new float[n];
        zero = new int[n];
        weights = new int[n][];
        for (int i = 0; i < n; i++) {
            int t = elem(tv, i), q = ref(t, 4);
            shape[i] = ints(ref(t, 0));
            int data = ref(elem(bv, i32(t, 2, 0)), 0);
            buf[i] = data != 0 && len(data) > 0 ? data : 0;
            if (q != 0 && ref(q, 2) != 0) {
                scale[i] = fb.getFloat(ref(q, 2) + 4);
                zero[i] = (int) fb.getLong(ref(q, 3) + 4);
            }
        }
        inputs = ints(ref(sg, 1));
        outputs = ints(ref(sg, 2));
        int ov = ref(sg, 3), m = len(ov);
        opCode = new int[m];
        opIn = new int[m][];
        opOut = new int[m][];
        opOpts = new int[m];
        opCustom = new int[m];
        for (int i = 0; i < m; i++) {
            int o = elem(ov, i);
            opCode[i] = codes[i32(o, 0, 0)];
            opIn[i] = ints(ref(o, 1));
            opOut[i] = ints(ref(o, 2));
            opOpts[i] = ref(o, 4);
            opCustom[i] = ref(o, 5);
        }
    }

    /**
     * Inputs must be ByteBuffers and each output must be a float[] or a nested Object[] of float
     * arrays, or a ClassCastException follows. The real method also accepts arrays as inputs and
     * ByteBuffers as outputs. Empty inputs or an empty output map are not rejected, as they are in
     * the real method, and shapes are not checked. An input buffer that is too short fails in the
     * read, and extra bytes are ignored.
     */
    public void runForMultipleInputsOutputs(Object[] in, Map<Integer, Object> out) {
        Object[] val = new Object[shape.length];
        for (int i = 0; i < in.length; i++) {
            ByteBuffer b = ((ByteBuffer) in[i]).duplicate();
            b.rewind();
            byte[] x = new byte[size(inputs[i])];
            b.get(x);
            val[inputs[i]] = x;
        }
        for (int op = 0; op < opCode.length; op++) {
            int[] a = opIn[op];
            int o = opOut[op][0];
            switch (opCode[op]) {
                case CONV: case DWCONV: val[o] = conv(op, (byte[]) val[a[0]]); break;
                case ADD: val[o] = add(op, (byte[]) val[a[0]], (byte[]) val[a[1]]); break;
                case CONCAT: val[o] = concat(op, val); break;
                case RESHAPE: val[o] = val[a[0]]; break;
                case LOGISTIC: val[o] = logistic(op, (byte[]) val[a[0]]); break;
                case -1: postProcess(op, val); break;
                // Only the six builtin ops above and custom ops are run; any other builtin stops
                // the run here. The real runtime executes its full builtin op set.
                default: throw new IllegalArgumentException("Unsupported op " + opCode[op]);
            }
        }
        for (Map.Entry<Integer, Object> e : out.entrySet()) {
            fill(e.getValue(), (float[]) val[outputs[e.getKey()]], 0);
        }
    }

    /**
     * The real interpreter throws IllegalStateException when used after close. Here a later run
     * fails with NullPointerException only once an op reads the cleared model buffer; RESHAPE and
     * LOGISTIC do not read it.
     */
    public void close() {
        fb = null;
        Arrays.fill(weights, null);
    }

    // ---- operators ----

    private byte[] conv(int op, byte[] in) {
        boolean dw = opCode[op] == DWCONV;
        int ti = opIn[op][0], wi = opIn[op][1], oi = opOut[op][0], t = opOpts[op];
        int h = shape[ti][1], w = shape[ti][2], c = shape[ti][3];
        int oh = shape[oi][1], ow = shape[oi][2], oc = shape[oi][3];
        int kh = shape[wi][1], kw = shape[wi][2], mult = oc / c;
        int sw = i32(t, 1, 1), sh = i32(t, 2, 1), act = i8(t, dw ? 4 : 3, 0);
        int dx = i32(t, dw ? 5 : 4, 1), dy = i32(t, dw ? 6 : 5, 1);
        boolean same = i8(t, 0, 0) == 0;
        int padT = same ? Math.max((oh - 1) * sh + (kh - 1) * dy + 1 - h, 0) / 2 : 0;
        int padL = same ? Math.max((ow - 1) * sw + (kw - 1) * dx + 1 - w, 0) / 2 : 0;
        int[] x = centred(in, zero[ti]), k = constant(wi), bias = new int[oc];
        for (int j = 0; j < oc; j++) bias[j] = fb.getInt(buf[opIn[op][2]] + 4 + 4 * j);
        double mul = (double) scale[ti] * scale[wi] / scale[oi];
        int[] range = range(oi, act);
        byte[] out = new byte[oh * ow * oc];
        int[] acc = new int[oc];
        for (int oy = 0, p = 0; oy < oh; oy++) {
            for (int ox = 0; ox < ow; ox++, p += oc) {
                System.arraycopy(bias, 0, acc, 0, oc);
                for (int ky = 0; ky < kh; ky++) {
                    int iy = oy * sh - padT + ky * dy;
                    if (iy < 0 || iy >= h) continue;
                    for (int kx = 0; kx < kw; kx++) {
                        int ix = ox * sw - padL + kx * dx;
                        if (ix < 0 || ix >= w) continue;
                        int xb = (iy * w + ix) * c;
                        if (dw) {
                            int wb = (ky * kw + kx) * oc;
                            for (int ch = 0, j = 0; ch < c; ch++) {
                                int v = x[xb + ch];
                                for (int m = 0; m < mult; m++, j++) acc[j] += v * k[wb + j];
                            }
                        } else {
                            for (int j = 0; j < oc; j++) {
                                int wb = ((j * kh + ky) * kw + kx) * c, s = 0;
                                for (int ch = 0; ch < c; ch++) s += x[xb + ch] * k[wb + ch];
                                acc[j] += s;
                            }
                        }
                    }
                }
                for (int j = 0; j < oc; j++) out[p + j] = quant(acc[j] * mul, zero[oi], range);
            }
        }
        return out;
    }

    private byte[] add(int op, byte[] a, byte[] b) {
        int ia = opIn[op][0], ib = opIn[op][1], o = opOut[op][0];
        int[] range = range(o, i8(opOpts[op], 0, 0));
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            double r = ((a[i] & 255) - zero[ia]) * scale[ia] + ((b[i] & 255) - zero[ib]) * scale[ib];
            out[i] = quant(r / scale[o], zero[o], range);
        }
        return out;
    }

    private byte[] concat(int op, Object[] val) {
        int o = opOut[op][0], dims = shape[o].length, axis = i32(opOpts[op], 0, 0);
        if (axis < 0) axis += dims;
        int outer = 1;
        for (int d = 0; d < axis; d++) outer *= shape[o][d];
        byte[] out = new byte[size(o)];
        int[] range = range(o, i8(opOpts[op], 1, 0));
        for (int r = 0, p = 0; r < outer; r++) {
            for (int t : opIn[op]) {
                byte[] in = (byte[]) val[t];
                int chunk = in.length / outer;
                for (int i = r * chunk, e = i + chunk; i < e; i++, p++) {
                    out[p] = scale[t] == scale[o] && zero[t] == zero[o] ? in[i]
                            : quant(((in[i] & 255) - zero[t]) * scale[t] / scale[o], zero[o], range);
                }
            }
        }
        return out;
    }

    private byte[] logistic(int op, byte[] in) {
        int ti = opIn[op][0], o = opOut[op][0];
        byte[] table = new byte[256];
        for (int q = 0; q < 256; q++) {
            double r = 1 / (1 + Math.exp(-(q - zero[ti]) * scale[ti]));
            table[q] = quant(r / scale[o], zero[o], range(o, 0));
        }
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i++) out[i] = table[in[i] & 255];
        return out;
    }

    /** TFLite_Detection_PostProcess with fast (class-agnostic) NMS over each box's best class. */
    private void postProcess(int op, Object[] val) {
        // Only these numeric options are read. use_regular_nms, detections_per_class and
        // max_classes_per_detection are ignored, so fast NMS over one best class per box always
        // runs. The real op honours those options and can run per-class NMS.
        Map<String, Double> opt = flexMap(opCustom[op]);
        int max = opt.get("max_detections").intValue();
        int classes = opt.get("num_classes").intValue();
        float thr = opt.get("nms_score_threshold").floatValue();
        float iouMax = opt.get("nms_iou_threshold").floatValue();
        float ys = opt.get("y_scale").floatValue(), xs = opt.get("x_scale").floatValue();
        float hs = opt.get("h_scale").floatValue(), ws = opt.get("w_scale").floatValue();
        int[] in = opIn[op];
        float[] enc = dequant(in[0], (byte[]) val[in[0]]), sc = dequant(in[1], (byte[]) val[in[1]]);
        float[] an = dequant(in[2], null);
        int n = shape[in[0]][1], cols = shape[in[1]][2], offset = cols - classes;
        float[] box = new float[n * 4], best = new float[n];
        int[] label = new int[n];
        long[] order = new long[n];
        int cand = 0;
        for (int i = 0; i < n; i++) {
            int b = i * 4;
            float yc = enc[b] / ys * an[b + 2] + an[b], xc = enc[b + 1] / xs * an[b + 3] + an[b + 1];
            float hh = (float) Math.exp(enc[b + 2] / hs) * an[b + 2] / 2;
            float hw = (float) Math.exp(enc[b + 3] / ws) * an[b + 3] / 2;
            box[b] = yc - hh;
            box[b + 1] = xc - hw;
            box[b + 2] = yc + hh;
            box[b + 3] = xc + hw;
            best[i] = -1;
            for (int c = offset; c < cols; c++) {
                if (sc[i * cols + c] > best[i]) {
                    best[i] = sc[i * cols + c];
                    label[i] = c - offset;
                }
            }
            // Sorting these keys gives descending score (scores are >= 0), ties by index.
            if (best[i] >= thr) order[cand++] = ((long) (Integer.MAX_VALUE - Float.floatToIntBits(best[i])) << 32) | i;
        }
        Arrays.sort(order, 0, cand);
        float[] oBox = new float[max * 4], oCls = new float[max], oScore = new float[max];
        boolean[] gone = new boolean[n];
        int found = 0;
        for (int a = 0; a < cand && found < max; a++) {
            int i = (int) order[a];
            if (gone[i]) continue;
            System.arraycopy(box, i * 4, oBox, found * 4, 4);
            oCls[found] = label[i];
            oScore[found++] = best[i];
            for (int b = a + 1; b < cand; b++) {
                int j = (int) order[b];
                if (!gone[j] && iou(box, i * 4, j * 4) > iouMax) gone[j] = true;
            }
        }
        int[] o = opOut[op];
        val[o[0]] = oBox;
        val[o[1]] = oCls;
        val[o[2]] = oScore;
        val[o[3]] = new float[] {found};
    }

    private static float iou(float[] b, int i, int j) {
        float ai = (b[i + 2] - b[i]) * (b[i + 3] - b[i + 1]), aj = (b[j + 2] - b[j]) * (b[j + 3] - b[j + 1]);
        if (ai <= 0 || aj <= 0) return 0;
        float ih = Math.max(Math.min(b[i + 2], b[j + 2]) - Math.max(b[i], b[j]), 0);
        float iw = Math.max(Math.min(b[i + 3], b[j + 3]) - Math.max(b[i + 1], b[j + 1]), 0);
        return ih * iw / (ai + aj - ih * iw);
    }

    // ---- quantisation helpers ----

    /** Quantised [min, max] of a fused activation (0 none, 1 relu, 3 relu6) on tensor t. */
    private int[] range(int t, int act) {
        int lo = act == 1 || act == 3 ? zero[t] : 0;
        int hi = act == 3 ? zero[t] + Math.round(6 / scale[t]) : 255;
        return new int[] {Math.max(lo, 0), Math.min(hi, 255)};
    }

    private static byte quant(double r, int zp, int[] range) {
        long q = Math.round(r) + zp;
        return (byte) Math.max(range[0], Math.min(range[1], q));
    }

    private static int[] centred(byte[] in, int zp) {
        int[] x = new int[in.length];
        for (int i = 0; i < in.length; i++) x[i] = (in[i] & 255) - zp;
        return x;
    }

    private int[] constant(int t) {
        if (weights[t] == null) weights[t] = centred(bytes(buf[t]), zero[t]);
        return weights[t];
    }

    private float[] dequant(int t, byte[] q) {
        if (q == null) q = bytes(buf[t]);
        float[] r = new float[q.length];
        for (int i = 0; i < q.length; i++) r[i] = ((q[i] & 255) - zero[t]) * scale[t];
        return r;
    }

    private int size(int t) {
        int s = 1;
        for (int d : shape[t]) s *= d;
        return s;
    }

    private static int fill(Object dst, float[] src, int p) {
        if (dst instanceof float[]) {
            float[] d = (float[]) dst;
            System.arraycopy(src, p, d, 0, d.length);
            return p + d.length;
        }
        for (Object e : (Object[]) dst) p = fill(e, src, p);
        return p;
    }

    // ---- flatbuffer reading: tables, vectors, fields ----

    private int ref(int table, int field) {
        int p = field(table, field);
        return p == 0 ? 0 : p + fb.getInt(p);
    }

    private int field(int table, int field) {
        int vt = table - fb.getInt(table), at = 4 + 2 * field;
        int off = at < (fb.getShort(vt) & 0xFFFF) ? fb.getShort(vt + at) & 0xFFFF : 0;
        return off == 0 ? 0 : table + off;
    }

    private int i32(int table, int field, int def) {
        int p = table == 0 ? 0 : field(table, field);
        return p == 0 ? def : fb.getInt(p);
    }

    private int i8(int table, int field, int def) {
        int p = table == 0 ? 0 : field(table, field);
        return p == 0 ? def : fb.get(p);
    }

    private int len(int vec) {
        return vec == 0 ? 0 : fb.getInt(vec);
    }

    private int elem(int vec, int i) {
        int p = vec + 4 + 4 * i;
        return p + fb.getInt(p);
    }

    private int[] ints(int vec) {
        int[] r = new int[len(vec)];
        for (int i = 0; i < r.length; i++) r[i] = fb.getInt(vec + 4 + 4 * i);
        return r;
    }

    private byte[] bytes(int vec) {
        byte[] r = new byte[len(vec)];
        fb.get(vec + 4, r);
        return r;
    }

    // ---- flexbuffer map of a custom op's options (numbers only) ----

    private Map<String, Double> flexMap(int vec) {
        ByteBuffer b = ByteBuffer.wrap(bytes(vec)).order(ByteOrder.LITTLE_ENDIAN);
        int end = b.limit(), rw = b.get(end - 1), rp = end - 2 - rw;
        int w = 1 << (b.get(end - 2) & 3), m = rp - (int) uint(b, rp, rw);
        int n = (int) uint(b, m - w, w), keys = m - 3 * w - (int) uint(b, m - 3 * w, w);
        int kw = (int) uint(b, m - 2 * w, w);
        Map<String, Double> r = new HashMap<>();
        for (int i = 0; i < n; i++) {
            int kp = keys + i * kw, k = kp - (int) uint(b, kp, kw), e = k;
            while (b.get(e) != 0) e++;
            byte[] name = new byte[e - k];
            b.get(k, name);
            int type = b.get(m + n * w + i) & 255, p = m + i * w, vw = w;
            if (type >> 2 >= 6 && type >> 2 <= 8) {
                p -= (int) uint(b, p, w);
                vw = 1 << (type & 3);
            }
            int t = type >> 2 >= 6 ? (type >> 2) - 5 : type >> 2;
            double v = t == 3 ? (vw == 4 ? b.getFloat(p) : b.getDouble(p))
                    : t == 1 ? (uint(b, p, vw) << (64 - 8 * vw)) >> (64 - 8 * vw) : uint(b, p, vw);
            r.put(new String(name, java.nio.charset.StandardCharsets.UTF_8), v);
        }
        return r;
    }

    private static long uint(ByteBuffer b, int p, int w) {
        long v = 0;
        for (int i = w - 1; i >= 0; i--) v = (v << 8) | (b.get(p + i) & 255);
        return v;
    }
}
