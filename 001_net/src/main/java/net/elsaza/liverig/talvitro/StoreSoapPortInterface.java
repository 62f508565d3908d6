package net.elsaza.liverig.talvitro;

/**
 * A TALVITRO store in plain Java form: failures are thrown as TALVITROException carrying the return
 * code, and StoreSoapPortService turns them into the return values of the SOAP port.
 */
public interface StoreSoapPortInterface {

    /**
     * Returns the supplemental message of a successful add.
     */
    String addToStore(String type, String xml, String options, String capabilitiesIn) throws TALVITROException;

    void deleteFromStore(String type, String query, String options, String capabilitiesIn) throws TALVITROException;

    String getBaseMsg(short result);

    /**
     * Returns the server capabilities document.
     */
    String getCap(String options) throws TALVITROException;

    TALVITROResult getFromStore(String type, String query, String options, String capabilitiesIn) throws TALVITROException;

    String getVersion();

    void updateInStore(String type, String xml, String options, String capabilitiesIn) throws TALVITROException;
}
