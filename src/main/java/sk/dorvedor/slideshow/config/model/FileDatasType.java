package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

import lombok.Getter;
import lombok.Setter;

/**
 * Playing periods and actions of files; when it has no fileData element the list is null.
 */
@Getter
@Setter
@Namespace(reference = "http://slideshow.digital/configuration/v4_0")
@Root(name = "FileDatasType")
public class FileDatasType {

    @ElementList(name = "fileData", entry = "fileData", inline = true, required = false)
    private List<FileDataType> fileData;
}
