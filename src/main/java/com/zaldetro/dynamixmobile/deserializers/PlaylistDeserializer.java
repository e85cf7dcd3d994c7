/*
 * Turns a column-oriented JSON table, with column names under COLUMNS and rows under DATA, into
 * one Playlist per row. deserialize first creates every Playlist and stamps it with the
 * AlbumSource given to the constructor. It then walks the columns and, for each recognised name,
 * copies that column's cell from every row into the matching setter. Row order in DATA sets the
 * order of the returned list, and column names are matched without regard to case.
 */
package com.zaldetro.dynamixmobile.deserializers;

import com.zaldetro.dynamixmobile.model.AlbumSource;
import com.zaldetro.dynamixmobile.model.Playlist;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PlaylistDeserializer {

	/**
	 * Set on every Playlist produced, so one deserializer instance always yields playlists of a
	 * single source.
	 */
	private AlbumSource albumSource;
	
    public PlaylistDeserializer(AlbumSource albumSource) {
        this.albumSource = albumSource;
    }
	
    /**
     * Example: COLUMNS ["PRODUCT_CODE","NR_DOWNLOADS"] with DATA [["A1",3],["B2",0]] gives two
     * playlists, the first with code A1 and 3 downloads, the second with code B2 and 0. An empty
     * DATA array returns an empty list.
     */
    public List<Playlist> deserialize(JsonElement json) throws JsonParseException {
        List<Playlist> playlists = new ArrayList<>();
        
        // getAsJsonObject throws IllegalStateException when the input is not a JSON object.
        JsonObject jsonObject = json.getAsJsonObject();
        
        // Both keys are required: Gson returns null for an absent member, and the size calls below
        // would then fail.
        JsonArray columnsArray =jsonObject.getAsJsonArray("COLUMNS");
        JsonArray valuesArray = jsonObject.getAsJsonArray("DATA");
        // The row count fixes the list size; every row must hold at least as many cells as there
        // are columns, or get(columnIndex) throws.
        int numberOfPlaylists = valuesArray.size();
        
        // initializes the list with playlists
        for (int i=0; i<numberOfPlaylists; i++) {
    		// The playlists must exist before the column loop because each column pass writes into
    		// all of them by index.
    		Playlist playlist = new Playlist();
    		playlist.setAlbumSource(albumSource);
    		playlists.add(playlist);
        }
        
        // Column-major order: each pass fills one field across all rows, so a cell's position in
        // its row must match its column's position in COLUMNS.
        for (int columnIndex=0; columnIndex<columnsArray.size(); columnIndex++) {
        	String column = columnsArray.get(columnIndex).getAsString();
        	
        	// The chain has no final else, so a column with an unrecognised name is skipped and
        	// leaves that field unset on every playlist.
        	if (column.equalsIgnoreCase("SHOPPING_ORDER_ID")) {
        		for (int playlistIndex=0; playlistIndex<numberOfPlaylists; playlistIndex++) {
        			JsonElement shoppingOrderIdElem = valuesArray.get(playlistIndex)
        					.getAsJsonArray().get(columnIndex);
        			
        			// getAsString accepts JSON strings and numbers alike, but a JSON null cell
        			// throws UnsupportedOperationException and aborts the whole call.
        			playlists.get(playlistIndex).setShoppingOrderId(shoppingOrderIdElem.getAsString());
        		}
        	}
        	else if (column.equalsIgnoreCase("DOWNLOAD_KEY")) {
        		for (int playlistIndex=0; playlistIndex<numberOfPlaylists; playlistIndex++) {
        			JsonElement downloadKeyElem = valuesArray.get(playlistIndex).getAsJsonArray().get(columnIndex);
        			playlists.get(playlistIndex).setDownloadKey(downloadKeyElem.getAsString());
        		}
        	}
        	else if (column.equalsIgnoreCase("CREATED_DATE")) {
        		for (int playlistIndex=0; playlistIndex<numberOfPlaylists; playlistIndex++) {
        			JsonElement createdDateElem = valuesArray.get(playlistIndex).getAsJsonArray().get(columnIndex);
        			playlists.get(playlistIndex).setCreatedDate(formatDate(createdDateElem.getAsString()));
        		}
        	}
        	else if (column.equalsIgnoreCase("ORDER_NO")) {
        		for (int playlistIndex=0; playlistIndex<numberOfPlaylists; playlistIndex++) {
        			JsonElement orderNoElem = valuesArray.get(playlistIndex).getAsJsonArray().get(columnIndex);
        			playlists.get(playlistIndex).setOrderNo(orderNoElem.getAsString());
        		}
        	}
        	else if (column.equalsIgnoreCase("PRODUCT_CODE")) {
        		for (int playlistIndex=0; playlistIndex<numberOfPlaylists; playlistIndex++) {
        			JsonElement productCodeElem = valuesArray.get(playlistIndex).getAsJsonArray().get(columnIndex);
        			playlists.get(playlistIndex).setProductCode(productCodeElem.getAsString());
        		}
        	}
        	else if (column.equalsIgnoreCase("PRODUCT_FORMAT")) {
        		for (int playlistIndex=0; playlistIndex<numberOfPlaylists; playlistIndex++) {
        			JsonElement productFormatElem = valuesArray.get(playlistIndex).getAsJsonArray().get(columnIndex);
        			playlists.get(playlistIndex).setProductFormat(productFormatElem.getAsString());
        		}
        	}
        	else if (column.equalsIgnoreCase("NR_DOWNLOADS")) {
        		for (int playlistIndex=0; playlistIndex<numberOfPlaylists; playlistIndex++) {
        			JsonElement nrDownloadsElem = valuesArray.get(playlistIndex).getAsJsonArray().get(columnIndex);
        			// The only integer field: getAsInt also parses numeric strings, so "3" and 3
        			// both give 3, while non-numeric text throws NumberFormatException.
        			playlists.get(playlistIndex).setNrDownloads(nrDownloadsElem.getAsInt());
        		}
        	}
        	else if (column.equalsIgnoreCase("PRODUCT_TITLE") || column.equalsIgnoreCase("PLAYLIST_NAME")) {
        		for (int playlistIndex=0; playlistIndex<numberOfPlaylists; playlistIndex++) {
        			JsonElement productTitleElem = valuesArray.get(playlistIndex).getAsJsonArray().get(columnIndex);
        			playlists.get(playlistIndex).setProductTitle(productTitleElem.getAsString());
        		}
        	}
        	else if (column.equalsIgnoreCase("DOWNLOAD_BPM_FROM")) {
        		for (int playlistIndex=0; playlistIndex<numberOfPlaylists; playlistIndex++) {
        			JsonElement bpmElement = valuesArray.get(playlistIndex).getAsJsonArray().get(columnIndex);
        			playlists.get(playlistIndex).setDownloadBPMFrom(bpmElement.getAsString());
        		}
        	}        	
        	else if (column.equalsIgnoreCase("DOWNLOAD_BPM_TO")) {
        		for (int playlistIndex=0; playlistIndex<numberOfPlaylists; playlistIndex++) {
        			JsonElement bpmElement = valuesArray.get(playlistIndex).getAsJsonArray().get(columnIndex);
        			playlists.get(playlistIndex).setDownloadBPMTo(bpmElement.getAsString());
        		}
        	}        	
        	else if (column.equalsIgnoreCase("DOWNLOAD_SINGLE_BPM_FROM")) {
        		for (int playlistIndex=0; playlistIndex<numberOfPlaylists; playlistIndex++) {
        			JsonElement bpmElement = valuesArray.get(playlistIndex).getAsJsonArray().get(columnIndex);
        			playlists.get(playlistIndex).setDownloadSingleBPMFrom(bpmElement.getAsString());
        		}
        	}        	
        	else if (column.equalsIgnoreCase("DOWNLOAD_SINGLE_BPM_TO")) {
        		for (int playlistIndex=0; playlistIndex<numberOfPlaylists; playlistIndex++) {
        			JsonElement bpmElement = valuesArray.get(playlistIndex).getAsJsonArray().get(columnIndex);
        			playlists.get(playlistIndex).setDownloadSingleBPMTo(bpmElement.getAsString());
        		}
        	}
        	else if (column.equalsIgnoreCase("DOWNLOAD_BPM_FROMTwo")) {
        		for (int playlistIndex=0; playlistIndex<numberOfPlaylists; playlistIndex++) {
        			JsonElement bpmElement = valuesArray.get(playlistIndex).getAsJsonArray().get(columnIndex);
        			playlists.get(playlistIndex).setDownloadBPMFromTwo(bpmElement.getAsString());
        		}
        	}        	
        	else if (column.equalsIgnoreCase("DOWNLOAD_BPM_TOTwo")) {
        		for (int playlistIndex=0; playlistIndex<numberOfPlaylists; playlistIndex++) {
        			JsonElement bpmElement = valuesArray.get(playlistIndex).getAsJsonArray().get(columnIndex);
        			playlists.get(playlistIndex).setDownloadBPMToTwo(bpmElement.getAsString());
        		}
        	}        	
        	else if (column.equalsIgnoreCase("DOWNLOAD_SINGLE_BPM_FROMTwo")) {
        		for (int playlistIndex=0; playlistIndex<numberOfPlaylists; playlistIndex++) {
        			JsonElement bpmElement = valuesArray.get(playlistIndex).getAsJsonArray().get(columnIndex);
        			playlists.get(playlistIndex).setDownloadSingleBPMFromTwo(bpmElement.getAsString());
        		}
        	}        	
        	else if (column.equalsIgnoreCase("DOWNLOAD_SINGLE_BPM_TOTwo")) {
        		for (int playlistIndex=0; playlistIndex<numberOfPlaylists; playlistIndex++) {
        			JsonElement bpmElement = valuesArray.get(playlistIndex).getAsJsonArray().get(columnIndex);
        			playlists.get(playlistIndex).setDownloadSingleBPMToTwo(bpmElement.getAsString());
        		}
        	}
        	else if (column.equalsIgnoreCase("ACTIVE_DOWNLOAD")) {
        		for (int playlistIndex=0; playlistIndex<numberOfPlaylists; playlistIndex++) {
        			JsonElement bpmElement = valuesArray.get(playlistIndex).getAsJsonArray().get(columnIndex);
        			playlists.get(playlistIndex).setActiveDownload(bpmElement.getAsString());
        		}
        	}
        	else if (column.equalsIgnoreCase("DOWNLOAD_TYPE")) {
        		for (int playlistIndex=0; playlistIndex<numberOfPlaylists; playlistIndex++) {
        			JsonElement bpmElement = valuesArray.get(playlistIndex).getAsJsonArray().get(columnIndex);
        			playlists.get(playlistIndex).setDownloadType(bpmElement.getAsString());
        		}
        	}
        }
        
        // Every playlist in the result has an album source, but only fields whose columns were
        // present are set.
        return playlists;
    }
    
    private Date formatDate(String dateString) { 
    	return new Date();
    }    

}
