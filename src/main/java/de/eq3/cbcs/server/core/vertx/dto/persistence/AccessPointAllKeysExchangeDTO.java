/*
 * Holds both encrypted keys of an access point and turns them into and out of a JSON object. A
 * reply to the command that loads all key exchange data is read into this shape.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

/**
 * The encrypted network key and encrypted backbone key of an access point.
 */
public class AccessPointAllKeysExchangeDTO
{
    private byte[] encryptedNetworkKey;
    private byte[] encryptedBackboneKey;

    /**
     * A key missing from the JSON leaves its field null. The network key uses the same JSON name
     * as in AccessPointNetworkKeyExchangeDTO, so either class can read that key.
     */
    public void init(final JsonObject json)
    {
        this.encryptedNetworkKey = json.getBinary("encrypted.network.key");
        this.encryptedBackboneKey = json.getBinary("encrypted.backbone.key");
    }

    public byte[] getEncryptedNetworkKey()
    {
        return this.encryptedNetworkKey;
    }

    public byte[] getEncryptedBackboneKey()
    {
        return this.encryptedBackboneKey;
    }

    public void setEncryptedNetworkKey(final byte[] encryptedNetworkKey)
    {
        this.encryptedNetworkKey = encryptedNetworkKey;
    }

    public void setEncryptedBackboneKey(final byte[] encryptedBackboneKey)
    {
        this.encryptedBackboneKey = encryptedBackboneKey;
    }

    public JsonObject toJson()
    {
        return new JsonObject().put("encrypted.network.key", this.encryptedNetworkKey).put("encrypted.backbone.key", this.encryptedBackboneKey);
    }
}
