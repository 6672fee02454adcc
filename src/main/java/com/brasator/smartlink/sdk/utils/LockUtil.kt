/*
 * Converts between lock names and numeric model codes, builds display names from the last five
 * characters of a MAC, packs integers into four-byte arrays in either byte order, and finds
 * primes. The name and model methods mirror each other band by band: a letter fixes a base offset,
 * and the single digit after it is added to that offset. Both prime searches test each candidate
 * with isPrime.
 */
package com.brasator.smartlink.sdk.utils

import kotlin.math.sqrt

object LockUtil {
    /**
     * The first five characters pick an offset and the sixth must be a digit, so a shorter name or
     * a non-digit there throws. For example, "WSL_B3" gives 3 + 20 = 23, and any unknown prefix
     * yields 1.
     */
    fun getLockModelByName(lockName: String): Int {
        return when (lockName.substring(0, 5)) {
            "WSL_A" -> lockName.substring(5, 6).toInt() + 1
            "WSL_B" -> lockName.substring(5, 6).toInt() + 20
            "WSL_N" -> lockName.substring(5, 6).toInt() + 30
            "WSL_M" -> lockName.substring(5, 6).toInt() + 40
            "WSL_U" -> lockName.substring(5, 6).toInt() + 50
            "WSL_J" -> lockName.substring(5, 6).toInt() + 60
            "WSL_F" -> lockName.substring(5, 6).toInt() + 70
            "WSL_H" -> lockName.substring(5, 6).toInt() + 10
            else -> 1
        }
    }

    /**
     * Reverses getLockModelByName, so 23 becomes "WSL_B3". It then appends the last five MAC
     * characters with colons turned into underscores, so a MAC ending in "AA:BB" gives "_AA_BB".
     * Every model of 70 or above falls to the F prefix.
     */
    fun getDevName(model: Int, mac: String): String {
        return when {
            model < 10 -> "WSL_A" + (model - 1)
            model in 10..19 -> "WSL_H" + (model - 10)
            model in 20..29 -> "WSL_B" + (model - 20)
            model in 30..39 -> "WSL_N" + (model - 30)
            model in 40..49 -> "WSL_M" + (model - 40)
            model in 50..59 -> "WSL_U" + (model - 50)
            model in 60..69 -> "WSL_J" + (model - 60)
            else -> "WSL_F" + (model - 70)
        } + "_" + mac.substring(mac.length - 5, mac.length).replace(':', '_')
    }


    fun getMacName(mac: String, name: String): String {
        val macSuffix = mac.substring(mac.length - 5, mac.length).replace(':', '_')
        // Names longer than six characters are cut to their first six before the suffix is added.
        return if (name.length >= 6) {
            name.substring(0, 6) + "_" + macSuffix
        } else {
            "${name}_$macSuffix"
        }
    }

    fun getGatewayName(mac: String, name: String): String {
        val macSuffix = mac.substring(mac.length - 5, mac.length).replace(":", "")
        return "$name$macSuffix"
    }

    fun getMacIntValue(mac: String): Int {
        // Removes the colons, then drops the first four characters and parses the rest as
        // hexadecimal. For a six-byte MAC, that leaves its last four bytes.
        return TypeUtil.parseUnsignedInt(mac.replace(":", "").substring(4), 16)
    }

    /**
     * Writes the low len bytes of source big-endian into the right end of the array, so 0x01020304
     * with len 2 gives [0, 0, 3, 4]. The result is four bytes whatever len is.
     */
    fun toByteArray(source: Int, len: Int): ByteArray {
        val bytes = ByteArray(4)

        var i = 0
        while (i < 4 && i < len) {
            bytes[3 - i] = ((source shr 8 * i) and 0xff).toByte()
            i++
        }

        return bytes
    }

    /**
     * Works like toByteArray but is little-endian from index 0, so 0x01020304 with len 2 gives [4,
     * 3, 0, 0].
     */
    fun toByteArray2(source: Int, len: Int): ByteArray {
        val bytes = ByteArray(4)

        var i = 0
        while (i < 4 && i < len) {
            bytes[i] = ((source shr 8 * i) and 0xff).toByte()
            i++
        }

        return bytes
    }

    /**
     * Searches the numbers of the form 6k-1 / 6k+1 around [baseCode] and returns the n-th prime
     * below it and the n-th prime above it.
     */
    fun randomKeyPair(baseCode: Int, n: Int): IntArray {
        val base = baseCode / 6
        var minKey = 0
        var maxKey = 0
        var minCount = 1
        var maxCount = 1
        var step = 0

        // Each step tests 6(base+step)-1 and then +1 going up, and 6(base-step)+1 and then -1
        // going down, so counts move outward from baseCode. Only candidates strictly past baseCode
        // count. For baseCode 20 and n 1, base is 3: step 0 finds 19 below and step 1 finds 23
        // above, giving [19, 23].
        while (minKey == 0 || maxKey == 0) {
            if (maxKey == 0) {
                var max = (base + step) * 6
                val maxLow = max - 1
                if (maxLow > baseCode && isPrime(maxLow)) {
                    if (maxCount == n) {
                        maxKey = maxLow
                    } else {
                        maxCount++
                    }
                }
                if (maxKey == 0 && max + 1 > baseCode) {
                    max++
                    if (isPrime(max)) {
                        if (maxCount == n) {
                            maxKey = max
                        } else {
                            maxCount++
                        }
                    }
                }
            }
            if (minKey == 0) {
                var min = (base - step) * 6
                val minHigh = min + 1
                if (minHigh < baseCode && isPrime(minHigh)) {
                    if (minCount == n) {
                        minKey = minHigh
                    } else {
                        minCount++
                    }
                }
                if (minKey == 0) {
                    min--
                    if (min < baseCode && isPrime(min)) {
                        if (minCount == n) {
                            minKey = min
                        } else {
                            minCount++
                        }
                    }
                }
            }
            step++
        }
        return intArrayOf(minKey, maxKey)
    }

    fun randomPrime(): Int {
        // Picks an eight-digit start, then tests base+1, base-1, base+2 and so on. It returns the
        // nearest prime, taking the higher one on a tie.
        val base = (Math.random() * 90000000 + 10000000).toInt()
        if (isPrime(base)) {
            return base
        } else {
            var step = 0
            while (true) {
                step++
                var max = base + step
                if (isPrime(max)) {
                    return max
                }
                max = base - step
                if (isPrime(max)) {
                    return max
                }
            }
        }
    }

    fun isPrime(num: Int): Boolean {
        if (num == 2) {
            return true
        }
        // Rejects every number under 2 and every even number except 2, then trial-divides by odd
        // numbers up to the square root; for example, 9 fails at 3.
        if (num < 2 || num % 2 == 0) {
            return false
        }
        var i = 3
        while (i <= sqrt(num.toDouble())) {
            if (num % i == 0) {
                return false
            }
            i += 2
        }
        return true
    }
}
