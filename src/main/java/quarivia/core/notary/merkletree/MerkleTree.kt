package quarivia.core.notary.merkletree

import kotlin.math.floor
import quarivia.core.util.converter.decodeHex
import quarivia.core.util.converter.encodeToHex
import quarivia.core.util.error.InvalidArgumentException
import quarivia.core.util.error.NotFoundException
import quarivia.hashGenerator

/**
 * A [MerkleTree] allows the creation of a MerkleTree with a given set of leafs stored as String values.
 * The generated tree allows to compute the proof for a given leaf.
 * Leafs order is irrelevant to the tree construction. Leafs with incorrect size are not accepted.
 *
 * Given a set of leafs l1, l2, l3, .., ln, ..  the left-most leaf is the leaf with the smallest value
 * according to a dictionary alphabetical order.
 *
 * [MerkleTree.Companion.createFrom] should be the preferred way to instantiate a Merkle Tree.
 */
class MerkleTree private constructor(leafs: List<String>) {

    private val layers: List<List<String>>
    val root: String

    /**
     * Checks whether the tree contains a given [el].
     *
     * @return true if the tree contains the [el]. False otherwise.
     */
    fun containsLeaf(el: String): Boolean {
        // Binary search only gives correct answers if the leafs are in sorted order.
        return leafs.binarySearch(el) >= 0
    }

    /**
     * Computes the index in the leafs set the given [leaf] belongs to.
     *
     * @return the index of the [leaf] in the tree leafs
     * @throws NotFoundException if the given [leaf] is not present in the tree leafs
     */
    fun getLeafIndex(leaf: String): Int {
        val idx = leafs.binarySearch(leaf)
        if (idx < 0) {
            throw NotFoundException("Leaf $leaf not found")
        } else {
            return idx
        }
    }

    /**
     * Serializes the tree leafs in a byte array. For every leaf
     * its hex value is decoded to bytes and then is appended to the resulting byte array.
     */
    fun serialize(): ByteArray {
        val bytes = leafs.map {it.decodeHex()}
        // An empty leaf list makes reduce throw.
        return bytes.reduce { acc, b -> acc + b }
    }

    /**
     * Here `leafs` is the constructor parameter. The getter would read layers before they are
     * assigned.
     */
    init {
        layers = buildLayers(leafs)
        // An empty leaf list throws here, because its only layer has no first element.
        root = layers.last().first()
    }

    /**
     * Computes the proof for a given leaf hash. With respect to a tree represented as:
     *
     *       o2^n         ->       o root
     *       o2^n-1       ->       / \
     *    ...               -> .. /   \ ..
     *   o2^3          ->       /     \
     *   o2^2        ->     AB        CD
     *   o2          ->    / \        / \
     *   o1   -> A | B | C | D | E | F | G | H |
     *
     *   [MerkleTree.computeExpectedRoot] can be used to verify that the provided proof is correct.
     *
     *   @throws NotFoundException if the leaf is not present in the tree
     */
    fun proofForLeaf(leaf: String): List<String> {
        var idx = getLeafIndex(leaf)
        return layers.mapNotNull { layer ->
            val pairElement = pairElement(idx, layer)
            // Example: leaf 5 takes sibling 4, then at index 2 takes sibling 3, then at index 1
            // takes sibling 0. The root layer yields null, which mapNotNull drops.
            idx = floor(idx / 2.0).toInt()
            pairElement
        }
    }

    private fun pairElement(idx: Int, layer: List<String>): String? {
        // An even index pairs with its right neighbour and an odd index with its left. A missing
        // neighbour gives null, so that layer adds nothing to the proof.
        val pairIdx = if (idx % 2 == 0) idx + 1 else idx - 1
        return if (pairIdx < layer.size) {
            layer[pairIdx]
        } else null
    }

    private fun buildLayers(leafs: List<String>): List<List<String>> {
        val layers = mutableListOf(leafs)
        // A single leaf stops the loop at once, so the root equals that leaf.
        while (layers.last().size > 1) {
            layers.add(buildNextLayer(layers.last()))
        }
        return layers
    }

    private fun buildNextLayer(elements: List<String>): List<String> {
        val res = mutableListOf<String>()

        elements.forEachIndexed { idx, el ->
            if (idx % 2 == 0) {
                val nextElement = elements.getOrNull(idx + 1)
                // An unpaired last element moves up unchanged. For example, 5 leafs give layers of
                // 5, 3, 2 and 1.
                res.add(computeParentHash(el, nextElement))
            }
        }

        return res
    }

    private val leafs get() = layers.first()

    companion object {
        private const val hexLeafLength = 64

        private const val binaryLeafLength = 32

        /**
         * Generates a new [MerkleTree] with the given [elements] leafs.
         *
         * @return the generated Merkle Tree
         * @throws InvalidArgumentException if the elements don't have the expected length
         */
        fun createFrom(elements: List<String>): MerkleTree {
            elements.forEach {
                // 64 hex characters decode to 32 bytes, matching binaryLeafLength.
                if (it.length != hexLeafLength) {
                    throw InvalidArgumentException("Element $it has incorrect length")
                }
            }
            // Sorting makes the root independent of input order. Duplicate leafs are kept.
            return MerkleTree(elements.sorted())
        }

        fun createFromSerializedData(input: ByteArray): MerkleTree {
            val leafs = parseSerializedLeafs(input)
            // Leafs keep their serialized order and are not re-sorted here.
            return MerkleTree(leafs)
        }

        /**
         * Computes the expected root given a target [leaf] and its [leafProof].
         * Used to verify the provided proof is correct.
         */
        fun computeExpectedRoot(leaf: String, leafProof: List<String>): String {
            // An empty proof returns the leaf itself.
            return leafProof.fold(leaf) { computedHash, el ->
                computeParentHash(computedHash, el)
            }
        }

        /**
         * Computes the hash for a node formed by [d1] and [d2] leaf data.
         * The input is sorted before being concatenated. The hash is finally computed on it.
         *
         * @return a hash [String]
         */
        fun computeParentHash(d1: String, d2: String?): String {
            if (d2 == null) {
                return d1
            }
            // Sorting the pair makes the parent hash independent of which side the sibling is on,
            // so proofs need no left or right flags.
            val concat = listOf(d1, d2).sorted()

            return hashGenerator.computeHash("${concat.first()}${concat.last()}")
        }

        fun parseSerializedLeafs(input: ByteArray): List<String> {
            if (input.size % binaryLeafLength != 0) {
                throw InvalidArgumentException("Input length must be a multiple of 32")
            }

            // Empty input yields zero leafs, and the constructor then throws.
            val leafCount = input.size / binaryLeafLength
            return (0 until leafCount).map { idx ->
                val sliceStart = idx * binaryLeafLength
                val sliceEnd = sliceStart + binaryLeafLength
                input.sliceArray(sliceStart until sliceEnd).encodeToHex()
            }
        }
    }
}
