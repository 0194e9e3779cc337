/*
 * Checks the embedding model picker on the app parameter form and that resolveEmbeddingModel
 * follows the model the form saves.
 */
package kd.hros.hraic.formplugin.web;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.hros.hraic.HostTestSupport;
import kd.hros.hraic.business.service.ReportConfigSyncService;

/**
 * Seed embedding models: 5001 通用向量模型 (approved, saved on parameter 6001), 5002 实验向量模型 (not approved).
 */
public class HraicAppParameterFormPluginTest extends HostTestSupport {

    @Test
    public void thePickerListsUnapprovedModelsAndTheSavedModelIsUsed() {
        FormView form = Host.openForm("hraic_appparameter", 6001L, null);

        // Both models are offered, the unapproved one included, in seed order.
        assertEquals(Arrays.asList("通用向量模型", "实验向量模型"), names(form.f7("embeddingmodel")));
        assertEquals(Long.valueOf(5001L), ReportConfigSyncService.getInstance().resolveEmbeddingModel());

        form.getModel().setValue("embeddingmodel", 5002L);
        // The save matters because resolveEmbeddingModel reads stored hraic_appparameter rows, not
        // the open form's model.
        form.invokeOperation("save");
        assertEquals(Long.valueOf(5002L), ReportConfigSyncService.getInstance().resolveEmbeddingModel());
    }
}
