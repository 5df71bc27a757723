/*
 * Nests the key exchange DTO as a JSON object under "network.key.exchange" inside an access point
 * command.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

/**
 * A persistence command that saves the network or backbone key exchange data of an access point.
 */
public class PersistenceAccessPointNetworkKeyExchangeCommandDTO extends PersistenceAccessPointCommandDTO
{
    private AccessPointNetworkKeyExchangeDTO networkKeyExchangeDTO;

    public PersistenceAccessPointNetworkKeyExchangeCommandDTO()
    {
    }

    public PersistenceAccessPointNetworkKeyExchangeCommandDTO(final PersistenceCommandType commandType, final String accessPointId,
            final AccessPointNetworkKeyExchangeDTO networkKeyExchangeDTO)
    {
        super(commandType, accessPointId);
        this.networkKeyExchangeDTO = networkKeyExchangeDTO;
    }

    @Override
    public void init(final JsonObject json)
    {
        super.init(json);
        // Each init makes a fresh DTO, so reading a message never reuses the key of an earlier
        // one. The message must contain the nested object.
        this.networkKeyExchangeDTO = new AccessPointNetworkKeyExchangeDTO();
        this.networkKeyExchangeDTO.init(json.getJsonObject("network.key.exchange"));
    }

    public AccessPointNetworkKeyExchangeDTO getNetworkKeyExchangeDTO()
    {
        return this.networkKeyExchangeDTO;
    }

    /**
     * The nested DTO must already be set, by the full constructor or by init.
     */
    @Override
    public JsonObject toJson()
    {
        return super.toJson().put("network.key.exchange", this.networkKeyExchangeDTO.toJson());
    }
}
