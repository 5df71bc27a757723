/*
 * Carries one encrypted key of an access point to and from JSON. The save commands for the network
 * key and for the backbone key both wrap it, so this one field holds whichever key the command
 * names.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

/**
 * The network (or backbone) key exchange data of an access point: its encrypted key.
 */
public class AccessPointNetworkKeyExchangeDTO
{
    private byte[] encryptedNetworkKey;

    /**
     * Used for the nested read in PersistenceAccessPointNetworkKeyExchangeCommandDTO.init, which
     * fills it afterwards.
     */
    public AccessPointNetworkKeyExchangeDTO()
    {
    }

    public AccessPointNetworkKeyExchangeDTO(final byte[] encryptedNetworkKey)
    {
        this.encryptedNetworkKey = encryptedNetworkKey;
    }

    public void init(final JsonObject json)
    {
        this.encryptedNetworkKey = json.getBinary("encrypted.network.key");
    }

    public byte[] getEncryptedNetworkKey()
    {
        return this.encryptedNetworkKey;
    }

    public JsonObject toJson()
    {
        return new JsonObject().put("encrypted.network.key", this.encryptedNetworkKey);
    }
}
