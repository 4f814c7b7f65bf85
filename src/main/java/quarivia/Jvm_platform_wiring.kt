package quarivia

import quarivia.core.encryption.ByteArrayConverter
import quarivia.core.encryption.aes.AesEncryptor
import quarivia.core.hash.HashGenerator
import quarivia.core.jvm.encryption.JvmByteArrayConverter
import quarivia.core.jvm.encryption.aes.JvmAesEncryptor
import quarivia.core.jvm.hash.JvmHashGenerator
import quarivia.core.jvm.logging.JvmPicologIntegration
import quarivia.core.logging.PicologIntegration

internal actual val createAesEncryptor: () -> AesEncryptor = { JvmAesEncryptor() }

internal actual val byteArrayConverter: ByteArrayConverter = JvmByteArrayConverter()

internal actual val hashGenerator: HashGenerator = JvmHashGenerator()

internal actual val picologIntegration: PicologIntegration = JvmPicologIntegration()
