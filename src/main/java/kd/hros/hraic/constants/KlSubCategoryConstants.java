package kd.hros.hraic.constants;

/**
 * 知识子分类常量
 */
public interface KlSubCategoryConstants {
}
