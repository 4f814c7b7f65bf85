/*
 * Binds the platform-neutral core interfaces to their JVM implementations, so shared code gets
 * encryption, byte conversion, hashing and logging through these values.
 */
package quarivia

import quarivia.core.encryption.ByteArrayConverter
import quarivia.core.encryption.aes.AesEncryptor
import quarivia.core.hash.HashGenerator
import quarivia.core.jvm.encryption.JvmByteArrayConverter
import quarivia.core.jvm.encryption.aes.JvmAesEncryptor
import quarivia.core.jvm.hash.JvmHashGenerator
import quarivia.core.jvm.logging.JvmPicologIntegration
import quarivia.core.logging.PicologIntegration

/**
 * This is a factory rather than one shared instance, so every invocation builds a new
 * JvmAesEncryptor.
 */
internal val createAesEncryptor: () -> AesEncryptor = { JvmAesEncryptor() }

internal val byteArrayConverter: ByteArrayConverter = JvmByteArrayConverter()

internal val hashGenerator: HashGenerator = JvmHashGenerator()

internal val picologIntegration: PicologIntegration = JvmPicologIntegration()
