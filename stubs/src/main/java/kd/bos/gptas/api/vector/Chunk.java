/* Stand-in for the host platform: a chunk of a knowledge text in a vector collection. */
package kd.bos.gptas.api.vector;

public class Chunk {
    private Long knowledgeId;
    private String knowledgeName;
    private String content;

    public Long getKnowledgeId() {
        return knowledgeId;
    }

    public void setKnowledgeId(Long knowledgeId) {
        this.knowledgeId = knowledgeId;
    }

    public String getKnowledgeName() {
        return knowledgeName;
    }

    public void setKnowledgeName(String knowledgeName) {
        this.knowledgeName = knowledgeName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
