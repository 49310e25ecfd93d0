package shutter.client.payloads.photographer;

import java.util.ArrayList;

/**
 * The server answers the materials as a JSON array.
 */
public class GetSessionMaterialsResponse extends ArrayList<SessionMaterialData> {
}
