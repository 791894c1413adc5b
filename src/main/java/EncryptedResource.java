/**
 * A resource kept encrypted: MediaHelper.decryptData decodes the two blocks of its cipher in
 * place.
 */
public abstract class EncryptedResource {

    /**
     * The CipherData constructor sets this field to the object itself.
     */
    public CipherData cipher;
}
