/*
 * Message is an ORMLite-persisted record in the "Message" table. It holds a titled message with
 * optional long text, short text, an audio recording and file attachments, plus sample text and
 * sample audio alongside them. Content flags such as hasLongText are stored apart from the
 * content: the text setters and addAttachment raise them, while the constructors take them as
 * given. The audio and sample-audio File objects are not columns. They are rebuilt lazily from the
 * stored paths by audioFile() and getSampleAudio(), and default to "message-<id>.wav" and
 * "sample-<batchID>-<id>.wav" under the app files directory.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.Files;

import org.json.JSONObject;

@DatabaseTable(tableName = "Message")
public class Message implements Serializable, PLFilter.PLFilterable {

    /**
     * Defaults to -1, which setAudio treats as having no id yet, so it keeps the given audio file
     * in place instead of moving it.
     */
    @DatabaseField(columnName = "_id", id = true)
    private Integer id = -1;

    @DatabaseField(canBeNull = false)
    private String title = null;

    @DatabaseField
    private String longMessage = null;

    @DatabaseField
    private String shortMessage = null;

    @DatabaseField
    private String filePath = null;

    /**
     * Not a column; after loading, audioFile() rebuilds it from filePath.
     */
    private File audio = null;

    @DatabaseField
    private Boolean hasAttachments = false;

    @DatabaseField
    private Boolean hasAudio = false;

    @DatabaseField
    private Boolean hasLongText = false;

    @DatabaseField
    private Boolean hasShortText = false;

    @DatabaseField
    private Boolean sent = false;

    @DatabaseField
    private boolean draft = false;

    @DatabaseField
    private boolean canCopy;

    @DatabaseField
    private boolean canEdit;

    /**
     * Stored as one serialized column, so the whole list is written and read as a single value.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<File> attachments = new ArrayList<>();

    @DatabaseField
    private Integer batchID;

    /**
     * Not a column; getSampleAudio rebuilds it from sampleAudioPath.
     */
    private File sampleAudio;

    @DatabaseField
    private String sampleAudioPath;

    @DatabaseField
    private String sampleShortText;

    @DatabaseField
    private String sampleText;

    /**
     * Only this constructor and the JSON one default canCopy and canEdit to true; the field-based
     * constructors leave both false.
     */
    public Message() {
        this.canCopy = true;
        this.canEdit = true;
    }

    public Message(int id, String title, Boolean hasLongText, Boolean hasShortText, Boolean hasAudio, Boolean hasAttachments, Boolean sent) {
        this.id = id;
        this.title = title;
        this.hasLongText = hasLongText;
        this.hasShortText = hasShortText;
        this.hasAudio = hasAudio;
        // hasAudio is unboxed here, so a null argument throws NullPointerException.
        if(hasAudio){
            audio = new File(PLApplication.getContext().getFilesDir(), "message-" + id + ".wav");
        }
        this.sent = sent;
        // A null hasAttachments becomes false, while the other flags are stored as passed, null
        // included.
        this.hasAttachments = hasAttachments!=null?hasAttachments:false;
        this.attachments = new ArrayList<>();
    }

    public Message(int id, String title, String longMessage, String shortMessage, File audio, Integer batchID, Boolean hasAttachments, Boolean sent) {
        // The flags come from the content: each text flag is true only when validateString accepts
        // that text, and hasAudio is true when a file is given. The chained constructor's default
        // audio path is then replaced by the given file.
        this(id, title, PLUtil.validateString(longMessage), PLUtil.validateString(shortMessage), audio!=null, hasAttachments, sent);

        this.longMessage = longMessage;
        this.shortMessage = shortMessage;
        this.audio = audio;
        if(audio!=null){
            this.filePath = audio.getPath();
        }
        this.attachments = new ArrayList<>();
        this.sent = sent;
        this.batchID = batchID;
    }

    public Message(JSONObject jsonMessage){
        // For missing keys the opt calls give defaults: 0 for id, an empty title and false for
        // each flag. The "hasText" key feeds hasLongText, and every message read from JSON is
        // marked sent.
        id = jsonMessage.optInt("id");
        title = jsonMessage.optString("title");
        hasLongText = jsonMessage.optBoolean("hasText");
        hasShortText = jsonMessage.optBoolean("hasShortText");
        hasAudio = jsonMessage.optBoolean("hasAudio");
        if(hasAudio){
            audio = new File(PLApplication.getContext().getFilesDir(), "message-" + id + ".wav");
        }
        hasAttachments = jsonMessage.optBoolean("hasAttachments");
        attachments = new ArrayList<>();
        sent = true;
        draft = jsonMessage.optBoolean("draft");
        canCopy = jsonMessage.optBoolean("canCopy", true);
        canEdit = jsonMessage.optBoolean("canEdit", true);
    }

    /**
     * The attachments list and the audio File are the same objects as in the source, and the
     * sample fields are not copied.
     */
    public Message(Message message){
        this.id = message.id;
        this.title = message.title;
        this.hasLongText = message.hasLongText;
        this.hasShortText = message.hasShortText;
        this.hasAudio = message.hasAudio;
        this.hasAttachments = message.hasAttachments;
        this.longMessage = message.longMessage;
        this.shortMessage = message.shortMessage;
        this.filePath = message.filePath;
        this.audio = message.audio;
        this.attachments = message.attachments;
        this.sent = message.sent;
        this.draft = message.draft;
        this.canEdit = message.canEdit;
        this.canCopy = message.canCopy;
        this.batchID = message.batchID;
    }

    @Override
    public String toString() {
        return String.format("<Message:%s>", this.id);
    }

    public boolean isDraft() {
        return this.draft;
    }

    public boolean getCanCopy(){
        return this.canCopy;
    }

    public boolean getCanEdit(){
        return this.canEdit;
    }

    public Boolean hasLongText() {
        return this.hasLongText;
    }

    public Boolean hasShortText() {
        return this.hasShortText;
    }

    public Boolean hasAudio() {
        return this.hasAudio;
    }

    public Boolean hasAttachments() {
        return this.hasAttachments;
    }

    /**
     * Needs a title plus long text, short text or the audio flag; the audio file itself is not
     * checked for existence.
     */
    public Boolean isReadyToSend() {
        return PLUtil.validateString(this.title) && (PLUtil.validateString(this.longMessage)
                || PLUtil.validateString(this.shortMessage)
                || hasAudio());
    }

    /**
     * && binds tighter than ||, so each line is one alternative. For example, hasAudio true, sent
     * false and a filePath whose file is missing gives false unless one of the texts qualifies.
     */
    public Boolean checkContent() {
        return this.hasLongText && PLUtil.validateString(this.longMessage)
                || this.hasShortText && PLUtil.validateString(this.shortMessage)
                || this.hasAudio && this.sent
                || this.hasAudio && audioFile() != null && audioFile().exists();
    }

    /**
     * Reads the sampleAudio field directly rather than calling getSampleAudio, so audio counts
     * only after that File has been set or built.
     */
    public Boolean checkSampleContent() {
        return this.hasLongText && PLUtil.validateString(this.sampleText)
                || this.hasShortText && PLUtil.validateString(this.sampleShortText)
                || this.hasAudio && this.sampleAudio != null && this.sampleAudio.exists();
    }

    /**
     * A file already in the list, judged by File.equals, is refused with false and the flag is
     * left alone.
     */
    public boolean addAttachment(File attachment) {

        if (attachments == null) {
            attachments = new ArrayList<>();
        }

        if (this.attachments.contains(attachment)) {
            return false;
        }

        this.attachments.add(attachment);

        this.hasAttachments = true;

        return true;
    }

    /**
     * hasAttachments is cleared only when the list ends up empty; removing a file that is not in
     * the list changes nothing.
     */
    public void removeAttachment(File attachment) {
        this.attachments.remove(attachment);
        if (this.attachments.isEmpty()) {
            this.hasAttachments = false;
        }
    }

    @Override
    public String getFilterString() {
        return title;
    }

    /* Setters and Getters */

    public List<File> getAttachments() {
        // Returns the live list, so changes made through it do not update hasAttachments.
        return this.attachments;
    }

    public File getAudio() {
        return this.audio;
    }

    /**
     * With a real id, the file is moved to "message-<id>.wav". If the move throws, the error is
     * logged and audio keeps its earlier value, which filePath then copies. A null argument clears
     * audio and the path but leaves hasAudio as it was.
     */
    public void setAudio(File audio) {

        if(audio!=null){
            this.hasAudio = true;
            if(this.id != -1) {
                try {
                    File newAudio = new File(PLApplication.getContext().getFilesDir(), "message-" + this.id + ".wav");
                    Files.move(audio, newAudio);
                    this.audio = newAudio;
                } catch (Exception e){
                    PLLog.printStackTrace(e);
                }
            } else {
                this.audio = audio;
            }
            this.filePath = this.audio.getPath();
        } else {
            this.filePath = null;
            this.audio = null;
        }
    }

    /**
     * hasAudio is cleared even when the delete fails, but filePath is cleared only after a
     * successful delete.
     */
    public void deleteAudio(){
        this.hasAudio = false;
        if (audioFile() != null && audioFile().delete()) {
            this.filePath = null;
        }
    }

    /**
     * Rebuilds the File from filePath when the transient field is empty, for example after loading
     * from the database.
     */
    private File audioFile() {
        if (this.audio == null && PLUtil.validateString(this.filePath)) {
            this.audio = new File(this.filePath);
        }
        return this.audio;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public Integer getId() {
        return this.id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getLongMessage() {
        return this.longMessage;
    }

    /**
     * Input is trimmed, and hasLongText is only ever raised here, so clearing the text leaves the
     * flag set.
     */
    public void setLongMessage(String longMessage) {
        if(longMessage!=null){
            this.longMessage = longMessage.trim();
        } else {
            this.longMessage = longMessage;
        }
        if (PLUtil.validateString(this.longMessage)) {
            this.hasLongText = true;
        }
    }

    public Boolean getSent() {
        return this.sent;
    }

    public void setSent(Boolean sent) {
        this.sent = sent;
    }

    public String getShortMessage() {
        return this.shortMessage;
    }

    /**
     * Same rules as setLongMessage: trimmed, and the flag is raised but never cleared.
     */
    public void setShortMessage(String shortMessage) {
        if(shortMessage!=null){
            this.shortMessage = shortMessage.trim();
        } else {
            this.shortMessage = shortMessage;
        }
        if (PLUtil.validateString(this.shortMessage)) {
            this.hasShortText = true;
        }
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        // A null title throws, because trim is called on it.
        this.title = title.trim();
    }

    public Integer getBatchID() {
        return batchID;
    }

    public void setBatchID(Integer batchID) {
        this.batchID = batchID;
    }

    public void setHasAttachments(Boolean hasAttachments){
        this.hasAttachments = hasAttachments;
    }

    /**
     * Uses the cached File, then the stored path, else a default name. For example, batchID 3 and
     * id 12 give "sample-3-12.wav", and a null batchID gives "sample-null-12.wav"; the path is
     * then recorded.
     */
    public File getSampleAudio() {
        if(sampleAudio == null && PLUtil.validateString(sampleAudioPath)){
            sampleAudio = new File(sampleAudioPath);
        } else if (sampleAudio == null){
            sampleAudio = new File(PLApplication.getContext().getFilesDir(), "sample-" + batchID + "-" + id + ".wav");
            sampleAudioPath = sampleAudio.getPath();
        }
        return sampleAudio;
    }

    public void setSampleAudio(File sampleAudio) {
        this.sampleAudio = sampleAudio;
        // sampleAudio must be non-null, because its path is read.
        this.sampleAudioPath = sampleAudio.getPath();
    }

    public String getSampleShortText() {
        return sampleShortText;
    }

    public void setSampleShortText(String sampleShortText) {
        this.sampleShortText = sampleShortText;
    }

    public String getSampleText() {
        return sampleText;
    }

    public void setSampleText(String sampleText) {
        this.sampleText = sampleText;
    }
}
