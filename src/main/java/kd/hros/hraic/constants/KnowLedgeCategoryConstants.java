package kd.hros.hraic.constants;

/**
 * 知识库分类常量
 */
public interface KnowLedgeCategoryConstants {
}
