/*
 * A form that the assistant may link to or open, as parsed from a knowledge chunk. It travels between
 * the assistant's actions as JSON, so it keeps a no-argument constructor and a setter for each field.
 */
package kd.hros.hraic.gpt.form;

/**
 * Holds each value as given, with no checks, trimming or defaults beyond the language's: every
 * String starts null and autoOpen false, so getters may return null.
 */
public class FormParamDTO {
    private String formName;
    private String intention;
    private String questions;
    private String description;
    /**
     * Both ids are kept as text, a numeric primary key included.
     */
    private String billFormId;
    private String billPkId;
    private String appId;
    private String title;
    /**
     * A primitive, so unlike the other fields it can never be null; a form made with the
     * no-argument constructor is not marked for auto-opening until setAutoOpen(true) is called.
     */
    private boolean autoOpen;
    private String remark;
    /**
     * The only field the ten-argument constructor leaves out: it stays null unless setMenuId is
     * called.
     */
    private String menuId;

    public FormParamDTO() {
    }

    /**
     * Parameters run in field order from formName to remark; menuId must be set afterwards, and
     * swapping two of the many adjacent String parameters still compiles without error.
     */
    public FormParamDTO(String formName,
            String intention,
            String questions,
            String description,
            String billFormId,
            String billPkId,
            String appId,
            String title,
            boolean autoOpen,
            String remark) {
        this.formName = formName;
        this.intention = intention;
        this.questions = questions;
        this.description = description;
        this.billFormId = billFormId;
        this.billPkId = billPkId;
        this.appId = appId;
        this.title = title;
        this.autoOpen = autoOpen;
        this.remark = remark;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getIntention() {
        return intention;
    }

    public void setIntention(String intention) {
        this.intention = intention;
    }

    public String getQuestions() {
        return questions;
    }

    public void setQuestions(String questions) {
        this.questions = questions;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getBillPkId() {
        return billPkId;
    }

    public void setBillPkId(String billPkId) {
        this.billPkId = billPkId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Named isAutoOpen rather than getAutoOpen, following the JavaBean rule for boolean
     * properties, so the property still reads as autoOpen.
     */
    public boolean isAutoOpen() {
        return autoOpen;
    }

    public void setAutoOpen(boolean autoOpen) {
        this.autoOpen = autoOpen;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getMenuId() {
        return menuId;
    }

    public void setMenuId(String menuId) {
        this.menuId = menuId;
    }
}
