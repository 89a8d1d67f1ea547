/*
 * Carries sensor archive metadata and compressed archive bytes for one unit and organization, with
 * flags that ask for metadata, ask for archives, or mark which of the two is present. On send,
 * getBinaryBlob joins the archives into one array and records each archive's start and length in
 * blobOffsets and lengths. On receive, binaryBlob uses those two arrays to cut the blob back into
 * separate archives. binaryBlob only works when blobOffsets and lengths already hold values that
 * match the blob it is given.
 */
package com.seltanex.protocols.solarnetcontrol;

import com.seltanex.its.ArchivedSensorMetadata;

import dev.morphia.annotations.Transient;

import java.util.ArrayList;

public class MsgSensorArchive extends SolarNetControlMessage
{
  public boolean queryMetadata = false;   // Query metadata for all archives in an org (Server to Client)
  public boolean fetchArchives = false;           // Fetch archives for a set of IDs (Client to Server)
  public boolean metadataPresent = false;         // Archive metadata for some archives (Server to Client)
  public boolean archivesPresent = false;         // Archives for some archives (Server to Client)

  public String unitID;
  public String orgID;
  public ArrayList<ArchivedSensorMetadata> metadata;

  int[] blobOffsets;
  int[] lengths;
  /**
   * The annotation keeps these bytes out of the Morphia mapping; getBinaryBlob and binaryBlob move
   * them instead.
   */
  @Transient
  public byte[][] compressedArchives;             // Archives for some archives (Server to Client)


    @Override
    public byte[] getBinaryBlob()
    {

        if (compressedArchives == null || compressedArchives.length == 0)
            return null;

        // Offsets and lengths are rebuilt on every call, one slot per archive; archives of 3 and 5
        // bytes give offsets {0,3} and lengths {3,5} in an 8-byte blob.
        blobOffsets = new int[compressedArchives.length];
        lengths = new int[compressedArchives.length];

        int count = 0;
        // The first pass adds up the sizes so the output array is allocated once.
        for (byte d[] : compressedArchives)
            count += d.length;

        byte[] output = new byte[count];
        int pos = 0;
        for (int i = 0; i < compressedArchives.length; i++)
        {
            blobOffsets[i] = pos;
            lengths[i] = compressedArchives[i].length;
            System.arraycopy(compressedArchives[i], 0, output, pos, compressedArchives[i].length);
            pos += compressedArchives[i].length;
        }

        return output;
    }

    @Override
    public void binaryBlob(byte[] data)
    {
        // With no offsets nothing is decoded, and compressedArchives keeps its current value.
        if (blobOffsets != null)
        {
            if (data == null || lengths == null || lengths.length != blobOffsets.length)
                return;
            for (int i = 0; i < blobOffsets.length; i++)
            {
                // Every range is checked before any copy, so one bad offset or length leaves
                // compressedArchives unchanged instead of partly filled; writing the test as
                // offset > data.length - length avoids int overflow from offset + length.
                if (blobOffsets[i] < 0 || lengths[i] < 0 || blobOffsets[i] > data.length - lengths[i])
                    return;
            }
            
            byte[][] archives = new byte[blobOffsets.length][];
            for (int i = 0; i < blobOffsets.length; i++)
            {
                archives[i] = new byte[lengths[i]];
                System.arraycopy(data, blobOffsets[i], archives[i], 0, lengths[i]);
            }
            // Assigned only after every copy has finished.
            compressedArchives = archives;
        }
    }

  @Override
  public void invoke( SolarNetControlPacketHandler h )
  {
    h.sensorArchive(this);
  }
  
  public static final int ID = 46;
}
