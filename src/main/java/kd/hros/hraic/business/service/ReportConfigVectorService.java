/*
 * The report-config vector collection of the assistant platform: one chunk per published report (its
 * id, name and config text), embedded with the app parameters' embedding model, searched by the
 * similarity of a natural-language input.
 */
package kd.hros.hraic.business.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.gptas.api.embedding.EmbeddingHelper;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.VectorCollectionHelper;
import kd.bos.gptas.api.vector.VectorResult;

public class ReportConfigVectorService {

    public static final String COLLECTION_REPORT_CONFIG = "hraic_report_config";

    private static final ReportConfigVectorService INSTANCE = new ReportConfigVectorService();

    public static ReportConfigVectorService getInstance() {
        return INSTANCE;
    }

    /**
     * The topK chunks nearest to the input, ranked from 1; null while the collection does not exist.
     */
    public List<VectorResult> searchReportConfigs(String input, Long embeddingModelId, int topK) {
        if (!VectorCollectionHelper.exists(COLLECTION_REPORT_CONFIG)) {
            return null;
        }
        float[] vector = EmbeddingHelper.embed(embeddingModelId, input);
        return new ArrayList<>(VectorCollectionHelper.search(COLLECTION_REPORT_CONFIG, vector, topK));
    }

    /**
     * Replaces the collection's chunks with the given ones, each embedded from its content.
     */
    public void replaceReportConfigs(List<Chunk> chunks, long embeddingModelId) {
        List<float[]> vectors = new ArrayList<>(chunks.size());
        for (Chunk chunk : chunks) {
            vectors.add(EmbeddingHelper.embed(embeddingModelId, chunk.getContent()));
        }
        VectorCollectionHelper.replace(COLLECTION_REPORT_CONFIG, chunks, vectors);
    }
}
