/*
 * Expands a seed into a key of any length from a running SHA-1 state. deriveInsecureKey hashes the
 * seed once into the state, then repeatedly hashes the state into a 20-byte block. After each
 * block, updateState advances the state with that block before the next one is made.
 */
package com.rentadex.sdk.Util;

import java.security.MessageDigest;

/**
 * 由种子生成密钥: 与只用该种子初始化的 SHA1PRNG 产生字节的方式相同
 * (state = SHA1(seed); 每块输出 = SHA1(state); state = state + 输出 + 1).
 * 不使用 SecureRandom, 因为有的平台忽略种子. 同一种子总是得到同一密钥.
 */
public class InsecureSHA1PRNGKeyDerivator {

    public static byte[] deriveInsecureKey(byte[] seed, int keySizeInBytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] state = digest.digest(seed);
            byte[] key = new byte[keySizeInBytes];
            int index = 0;
            while (index < keySizeInBytes) {
                byte[] output = digest.digest(state);
                updateState(state, output);
                // Blocks are copied whole until the last one. For example, a 32-byte key takes all
                // 20 bytes of the first block and 12 of the second. A size of 0 returns an empty
                // array.
                int todo = Math.min(output.length, keySizeInBytes - index);
                System.arraycopy(output, 0, key, index, todo);
                index += todo;
            }
            return key;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // state(n + 1) = (state(n) + output(n) + 1) % 2^160
    private static void updateState(byte[] state, byte[] output) {
        int carry = 1;
        boolean changed = false;
        for (int i = 0; i < state.length; i++) {
            // Bytes are added as signed values, so the carry from v >> 8 can be -1, 0 or 1. For
            // example, 127 + 1 + carry 1 gives 129, which is stored as -127 with carry 0.
            int v = state[i] + output[i] + carry;
            byte t = (byte) v;
            changed |= state[i] != t;
            state[i] = t;
            carry = v >> 8;
        }
        // If the addition left every byte unchanged, the first byte is bumped so the next block is
        // not the hash of the same state.
        if (!changed) {
            state[0]++;
        }
    }
}
