/* Stand-in for the host platform: one hit of a vector search: the chunk, its similarity and its rank from 1. */
package kd.bos.gptas.api.vector;

public class VectorResult {
    private final Chunk chunk;
    private final double score;
    private final int rank;

    public VectorResult(Chunk chunk, double score, int rank) {
        this.chunk = chunk;
        this.score = score;
        this.rank = rank;
    }

    public Chunk getChunk() {
        return chunk;
    }

    public double getScore() {
        return score;
    }

    public int getRank() {
        return rank;
    }
}
