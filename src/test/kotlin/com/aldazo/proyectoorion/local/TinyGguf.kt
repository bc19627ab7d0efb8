/*
 * Writes a small but complete llama GGUF model file and prepares the JVM so the native llama
 * binding can load it. The file is built in a fixed order: header, key-value metadata, tensor
 * descriptors, then F32 tensor data padded to ALIGNMENT. Both the metadata and the tensors live in
 * insertion-ordered maps, so the offsets computed while writing the descriptors match the data
 * blocks written afterwards in the same order. Le counts every byte it emits, which is how write
 * pads the end of the header.
 */
package com.aldazo.proyectoorion.local

import com.sun.jna.Library
import com.sun.jna.NativeLibrary
import java.io.BufferedOutputStream
import java.io.File
import java.io.OutputStream
import java.util.Random

/**
 * Test helper: writes a tiny random-weight llama-architecture GGUF (v3, F32, SentencePiece vocab of
 * Spanish word pieces) that llama.cpp loads in well under a second, and prepares the JVM host for
 * de.kherud:llama.
 */
object TinyGguf {
    private const val N_EMBD = 64
    private const val N_HEAD = 4
    private const val N_LAYER = 2
    private const val N_FF = 128
    /**
     * Both the end of the header and every tensor block are rounded up to a multiple of this: 40
     * bytes become 64, 256 stay 256.
     */
    private const val ALIGNMENT = 32
    private const val TT_NORMAL = 1
    /**
     * Each word adds every prefix of "▁word" with at least two characters, so "sol" gives "▁s",
     * "▁so" and "▁sol".
     */
    private val WORDS = listOf("hola", "mundo", "el", "la", "de", "que", "y", "en", "gato", "perro", "casa", "sol", "luna", "agua")

    /**
     * JVM host setup, before any de.kherud.llama class loads: a private temp folder (the loader
     * deletes the llama and jllama entries of its temp folder) and, on aarch64, the jar's libjllama.so pre-loaded with
     * RTLD_NOW|RTLD_DEEPBIND (its GCC 8 std::filesystem otherwise clashes with the system libstdc++).
     * Each Robolectric sandbox has its own statics, so "done" is a system property.
     */
    fun prepareNative(dir: File) {
        // The flag is a system property, so every call after the first returns at once, even from
        // another sandbox.
        if (System.getProperty("orion.test.jllama") != null) return
        val tmp = File(dir, "tmp").apply { mkdirs() }
        // The binding's loader uses this folder for its temporary files, so they stay under the
        // caller's directory.
        System.setProperty("de.kherud.llama.tmpdir", tmp.path)
        // Only ARM hosts get the pre-loaded library; on other hosts the binding loads its own copy
        // the usual way.
        if (System.getProperty("os.arch") in setOf("aarch64", "arm64")) {
            val libDir = File(dir, "lib").apply { mkdirs() }
            val lib = File(libDir, "libjllama.so")
            // The `!!` throws here if the jar has no aarch64 library at this resource path.
            TinyGguf::class.java.getResourceAsStream("/de/kherud/llama/Linux/aarch64/libjllama.so")!!.use { input ->
                val part = File.createTempFile("part", ".so", libDir)
                part.outputStream().use { input.copyTo(it) }
                // check throws if the rename returns false, and the ready flag is then never set.
                check(part.renameTo(lib))
            }
            // Points the binding's loader at the folder that now holds the pre-loaded copy.
            System.setProperty("de.kherud.llama.lib.path", libDir.path)
            // The JNA handle is not kept, since loading the library with these flags is the only
            // goal.
            NativeLibrary.getInstance(lib.path, mapOf(Library.OPTION_OPEN_FLAGS to (0x2 or 0x8)))
        }
        // Set only after every step above has succeeded, so a run that throws is retried on the
        // next call.
        System.setProperty("orion.test.jllama", "ready")
    }

    /** Vocab: <unk> <s> </s>, 256 byte tokens, then '▁', a-z and every prefix of "▁word". */
    fun write(file: File, seed: Long = 42) {
        // The ids here are 0, 1 and 2, which must match the unknown, bos and eos ids declared in
        // the metadata below.
        val tokens = mutableListOf("<unk>", "<s>", "</s>")
        val types = mutableListOf(2, 3, 3)
        // Ids 3 to 258, one per byte value, named like "<0x0A>", all with type 6.
        for (b in 0 until 256) { tokens += "<0x%02X>".format(b); types += 6 }
        // A linked set keeps first-seen order and drops repeated prefixes, such as the "▁e" shared
        // by "el" and "en".
        val pieces = linkedSetOf("\u2581") + ('a'..'z').map { "$it" } +
            WORDS.flatMap { w -> (2.."\u2581$w".length).map { "\u2581$w".substring(0, it) } }
        pieces.forEach { tokens += it; types += TT_NORMAL }
        val nVocab = tokens.size
        // Normal pieces score -100 plus their length, so longer pieces win: "▁gato" scores -95 and
        // "a" scores -99. All other tokens score 0.
        val scores = FloatArray(nVocab) { if (types[it] == TT_NORMAL) -100f + tokens[it].length else 0f }
        // With a fixed seed, the Gaussian draws happen in the order the tensors are created below,
        // so the same seed always gives identical weights.
        val rnd = Random(seed)
        // The insertion order is the order in the file. Every value must be a type that Le.value
        // handles, which is why the integer values are UInt literals.
        val kv = linkedMapOf<String, Any>(
            "general.architecture" to "llama", "general.name" to "tiny-random-llama",
            "llama.context_length" to 512u, "llama.embedding_length" to N_EMBD.toUInt(),
            "llama.block_count" to N_LAYER.toUInt(), "llama.feed_forward_length" to N_FF.toUInt(),
            "llama.attention.head_count" to N_HEAD.toUInt(), "llama.attention.head_count_kv" to N_HEAD.toUInt(),
            "llama.rope.dimension_count" to (N_EMBD / N_HEAD).toUInt(), "llama.rope.freq_base" to 10000f,
            "llama.attention.layer_norm_rms_epsilon" to 1e-5f, "general.file_type" to 0u,
            "tokenizer.ggml.model" to "llama", "tokenizer.ggml.pre" to "default",
            "tokenizer.ggml.tokens" to tokens, "tokenizer.ggml.scores" to scores,
            "tokenizer.ggml.token_type" to types.toIntArray(),
            "tokenizer.ggml.bos_token_id" to 1u, "tokenizer.ggml.eos_token_id" to 2u,
            "tokenizer.ggml.unknown_token_id" to 0u,
            "tokenizer.ggml.add_bos_token" to true, "tokenizer.ggml.add_eos_token" to false,
        )
        // Each entry maps a tensor name to its dimensions, first dimension first, and its flat
        // data.
        val tensors = linkedMapOf<String, Pair<LongArray, FloatArray>>()
        fun t(name: String, data: FloatArray, vararg ne: Long) { tensors[name] = ne to data }
        fun randn(n: Int, scale: Float) = FloatArray(n) { rnd.nextGaussian().toFloat() * scale }
        fun ones(n: Int) = FloatArray(n) { 1f }
        // With the first dimension set to N_EMBD, each token's 64 floats are contiguous, which the
        // row zeroing below depends on.
        t("token_embd.weight", randn(N_EMBD * nVocab, 1f), N_EMBD.toLong(), nVocab.toLong())
        t("output_norm.weight", ones(N_EMBD), N_EMBD.toLong())
        // Only word-piece rows of the output head are non-zero: greedy text is readable, never EOS
        val out = randn(N_EMBD * nVocab, 1f)
        // This zeroes the rows of the special and byte tokens, the only tokens whose type is not
        // TT_NORMAL.
        for (tok in 0 until nVocab) if (types[tok] != TT_NORMAL) out.fill(0f, tok * N_EMBD, (tok + 1) * N_EMBD)
        t("output.weight", out, N_EMBD.toLong(), nVocab.toLong())
        // The square projections use scale 1/√64 = 0.125.
        val s = (1.0 / Math.sqrt(N_EMBD.toDouble())).toFloat()
        val e = N_EMBD.toLong()
        for (l in 0 until N_LAYER) {
            t("blk.$l.attn_norm.weight", ones(N_EMBD), e)
            for (w in listOf("attn_q", "attn_k", "attn_v", "attn_output")) t("blk.$l.$w.weight", randn(N_EMBD * N_EMBD, s), e, e)
            t("blk.$l.ffn_norm.weight", ones(N_EMBD), e)
            t("blk.$l.ffn_gate.weight", randn(N_EMBD * N_FF, s), e, N_FF.toLong())
            t("blk.$l.ffn_up.weight", randn(N_EMBD * N_FF, s), e, N_FF.toLong())
            // The down projection maps N_FF back to N_EMBD, so it is scaled by 1/√128 instead.
            t("blk.$l.ffn_down.weight", randn(N_FF * N_EMBD, (1.0 / Math.sqrt(N_FF.toDouble())).toFloat()), N_FF.toLong(), e)
        }
        // Closing through use flushes the 64 KiB buffer, so the file is complete only after this
        // block ends.
        Le(BufferedOutputStream(file.outputStream(), 1 shl 16)).use { o ->
            o.raw("GGUF".toByteArray()); o.u32(3); o.u64(tensors.size.toLong()); o.u64(kv.size.toLong())
            kv.forEach { (key, v) -> o.str(key); o.value(v) }
            // Offsets are relative to the start of the aligned data section, not to the start of
            // the file.
            var offset = 0L
            tensors.forEach { (name, t) ->
                o.str(name); o.u32(t.first.size.toLong()); t.first.forEach { o.u64(it) }
                o.u32(0); o.u64(offset) // GGML_TYPE_F32, offset in the data section
                // Advances by the padded size, so each data block begins on an ALIGNMENT boundary.
                // For example, 64 floats take 256 bytes and the offset moves by 256.
                offset += pad(t.second.size * 4L)
            }
            // pos counts every byte written so far, so this pads the header up to the start of the
            // data section.
            o.zeros(pad(o.pos) - o.pos)
            // Data is written in the same map order as the descriptors, with the same padding, so
            // each block lands at its declared offset.
            tensors.values.forEach { (_, d) -> d.forEach { o.f32(it) }; o.zeros(pad(d.size * 4L) - d.size * 4L) }
        }
    }

    /**
     * Rounds up to a multiple of ALIGNMENT: pad(0) = 0, pad(33) = 64.
     */
    private fun pad(n: Long) = (n + ALIGNMENT - 1) / ALIGNMENT * ALIGNMENT

    /** Little-endian GGUF output; gguf_type ids: u32 4, f32 6, bool 7, string 8, array 9. */
    private class Le(private val os: OutputStream) : AutoCloseable {
        /**
         * All writes go through u8 or raw, so pos is always the number of bytes emitted.
         */
        var pos = 0L
        /**
         * Only the low 8 bits of v are written.
         */
        fun u8(v: Int) { os.write(v and 0xFF); pos++ }
        /**
         * Writes the low four bytes of v, least significant first, so 3 becomes 03 00 00 00.
         */
        fun u32(v: Long) { for (i in 0 until 4) u8((v ushr (8 * i)).toInt()) }
        fun u64(v: Long) { for (i in 0 until 8) u8((v ushr (8 * i)).toInt()) }
        /**
         * The mask stops sign extension of floats whose raw bits have the top bit set.
         */
        fun f32(f: Float) = u32(f.toRawBits().toLong() and 0xFFFFFFFFL)
        fun raw(b: ByteArray) { os.write(b); pos += b.size }
        /**
         * The length prefix is the UTF-8 byte count, not the character count: "▁" alone takes 3
         * bytes.
         */
        fun str(s: String) { val b = s.toByteArray(); u64(b.size.toLong()); raw(b) }
        fun zeros(n: Long) { for (i in 0 until n) u8(0) }
        /**
         * The List branch casts without checking, so a list may only hold strings. Int arrays use
         * element type 5, GGUF's int32, and each value is written as 4 bytes.
         */
        @Suppress("UNCHECKED_CAST")
        fun value(v: Any) = when (v) {
            is String -> { u32(8); str(v) }
            is UInt -> { u32(4); u32(v.toLong()) }
            is Float -> { u32(6); f32(v) }
            is Boolean -> { u32(7); u8(if (v) 1 else 0) }
            is List<*> -> { u32(9); u32(8); u64(v.size.toLong()); (v as List<String>).forEach { str(it) } }
            is FloatArray -> { u32(9); u32(6); u64(v.size.toLong()); v.forEach { f32(it) } }
            is IntArray -> { u32(9); u32(5); u64(v.size.toLong()); v.forEach { u32(it.toLong()) } }
            else -> error("unsupported GGUF value $v")
        }
        /**
         * Closing the wrapped stream also flushes the buffered stream underneath.
         */
        override fun close() = os.close()
    }
}
