/*
 * Resizes uploaded images and moves, names and deletes them in per-portal folders under a custom
 * directory beneath the server.dir system property. UploadEntity ties each upload kind to its
 * folder name, the sizes to produce and an operation. The file methods build paths as
 * custom/<portal id from MDHThreadLocal>/<entity name>/<entity id>/, and treat files named
 * name_WxH.ext as the resized copies for each configured size. resize picks a target size,
 * optionally keeping the aspect ratio, and scales in halving passes with bicubic interpolation.
 * handleUploadedImages compares the image names before and after an edit, moves added files in and
 * deletes removed ones.
 */
package com.calvodex.servicedesk.common;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;

public class ImageUtil {
    
    /**
     * Created eagerly when the class loads. The private constructor keeps this the only instance.
     */
    private static ImageUtil instance = new ImageUtil();
    
    /**
     * Computed once when the class loads. The trailing separator lets callers append the portal id
     * directly, and deleteOptionImageDirectory compares canonical paths against this prefix.
     */
    private static final String CUSTOMDIR = System.getProperty("server.dir")+File.separator+"custom"+File.separator;
    
    private ImageUtil(){
    }
    
    public static ImageUtil getInstance(){
        return instance;
    }
    
    /**
     * 
     * enum for storing various dimensions
     * 
     */
    public enum Dimension{
        /**
         * Pixel sizes. Their width and height also form the _WxH suffix of resized file names.
         */
        D450x350(450,350),
        D100x80(100,80),
        D48x48(48,48),
        D200x150(200,150),
        D64x48(64,48),
        D120x120(120,120),
        D50x50(50,50),
        D155x38(155,38),
        D640x200(640,200),
        D960x300(960,300);
        
        public final int width;
        public final int height;
        
        Dimension(int w,int h){
            this.width = w;
            this.height = h;
        }
    }
    
    public enum ImageOperation{
       SCALE,
       SCALE_REPLACE_ORIGINAL  // Resized images replace the existing ones
    }
    
    public enum UploadEntity{
        
       /**
        * Each constant gives the folder name used in paths, the sizes for resized copies and the
        * operation.
        */
       request_option_pictures("request_option_pictures",new Dimension[]{Dimension.D450x350,Dimension.D100x80,Dimension.D48x48},ImageOperation.SCALE),
       orguser_profile_pic("orguser_profile_pic",new Dimension[]{Dimension.D120x120,Dimension.D50x50},ImageOperation.SCALE),
       user_profile_pic("user_profile_pic",new Dimension[]{Dimension.D120x120,Dimension.D50x50},ImageOperation.SCALE),
       technician_profile_pic("technician_profile_pic",new Dimension[]{Dimension.D120x120,Dimension.D50x50},ImageOperation.SCALE),
       product_product_icon("product_product_icon",new Dimension[]{Dimension.D450x350,Dimension.D100x80,Dimension.D48x48},ImageOperation.SCALE),
       PRODUCT("product",new Dimension[]{Dimension.D450x350,Dimension.D100x80,Dimension.D48x48},ImageOperation.SCALE),
       software_software_image("software_software_image",new Dimension[]{Dimension.D450x350,Dimension.D100x80,Dimension.D48x48},ImageOperation.SCALE),
       customer_portal_link_conf_link_icon("customer_portal_link_conf_link_icon",new Dimension[]{Dimension.D64x48},ImageOperation.SCALE),
       /**
        * These two use the single-Dimension constructor, so dimension is set and dimensions stays
        * null. handleUploadedImages treats a null dimensions as having no resized copies.
        */
       TEMPLATE_IMAGE("template_image",Dimension.D200x150,ImageOperation.SCALE_REPLACE_ORIGINAL),
       SERVICE_CATEGORY("service_category",Dimension.D200x150,ImageOperation.SCALE_REPLACE_ORIGINAL),
       portal_logo_url("portal_logo_url",new Dimension[]{Dimension.D120x120,Dimension.D50x50},ImageOperation.SCALE),
       CUSTOM_MODULE("custom_module_icon",new Dimension[]{Dimension.D120x120,Dimension.D50x50},ImageOperation.SCALE),
       /**
        * An empty array means no resized copies are moved or deleted for slide images.
        */
       SLIDE_IMAGE("slide_image",new Dimension[0],ImageOperation.SCALE);
       
       /**
        * This field is separate from Enum.name(): PRODUCT's name field is "product". It is the
        * folder segment in paths and the key that getModule matches.
        */
       public String name = null;
       public ImageOperation imageOp = null;
       /**
        * Store the various dimensions which the uploaded images should be resized for.
        * If no resize needs to be handled the array can be left empty
        */
       public Dimension[] dimensions = null;
       public Dimension dimension = null;
       /**
        * Leaves dimensions, dimension and imageOp null. None of the declared constants uses this
        * constructor.
        */
       UploadEntity(String name){
           this.name = name;
        }
       UploadEntity(String name,Dimension[] dimensions,ImageOperation imageOp){
            this.name = name;
            this.dimensions = dimensions;
            this.imageOp = imageOp;
        }
        
        UploadEntity(String name,Dimension dimension,ImageOperation imageOp){
            this.name = name;
            this.dimension = dimension;
            this.imageOp = imageOp;
        }
       
       /**
        * An overload taking a String, not an override of equals(Object). getModule relies on it to
        * compare against the name field.
        */
       boolean equals(String name){
            return this.name.equals(name);
        }
        
       /**
        * Linear, case-sensitive search on the name field. getModule("product") returns PRODUCT,
        * while "PRODUCT" or an unknown name returns null.
        */
       public static UploadEntity getModule(String name){
            for(UploadEntity module : values()) {
                if(module.equals(name)){
                    return module;
                }
            }
            return null;
        }
    }

    
    
    /** 
    * Resize image to the width and height given (with aspect ratio)
    */

    public void resizeAndWrite(BufferedImage srcImage, int targetWidth, int targetHeight, String dstPath)
                                                                                                         throws Exception {

        // Keeps the aspect ratio, so the target acts as a bounding box.
        this.resizeAndWrite(srcImage, targetWidth, targetHeight, dstPath, true);

    }

    /**
    * Resize image to the width and height given (with aspect ratio optional)
     * 
     * @param srcImage
     * @param targetWidth
     * @param targetHeight
     * @param dstPath
     * @param useAspectRatio
     * @throws Exception 
    */

    public void resizeAndWrite(BufferedImage srcImage, int targetWidth, int targetHeight, String dstPath, boolean useAspectRatio)
                                                                                                                                 throws Exception {
        srcImage = resize(srcImage, targetWidth, targetHeight, useAspectRatio);
        // Images with an alpha channel are written as PNG so transparency survives. All others are
        // written as JPG.
        ImageIO.write(srcImage, srcImage.getColorModel().hasAlpha() ? "PNG" : "JPG", new File(dstPath));
    }

    
    /**
     * Resize image to the width and height given (with aspect ratio optional)
     * 
     * @param srcImage
     * @param targetWidth
     * @param targetHeight
     * @param useAspectRatio
     * @return 
     */
    public BufferedImage resize(BufferedImage srcImage, int targetWidth, int targetHeight, boolean useAspectRatio) {

        int currentWidth = srcImage.getWidth();
        int currentHeight = srcImage.getHeight();

        if(useAspectRatio){ 
            // The smaller factor makes both sides fit. For 1000x500 into 450x350, ws is 0.45 and
            // hs is 0.7, giving 450x225. A smaller source gets a factor above 1: 100x50 becomes
            // 450x225.
            float ws = (float)targetWidth / (float)currentWidth;
            float hs = (float)targetHeight / (float)currentHeight;
            float scaleFactor = Math.min(ws, hs);
        
            targetWidth = Math.round(currentWidth * scaleFactor);
            targetHeight = Math.round(currentHeight * scaleFactor);
        }

        // When no size change is needed, the same object is returned without a copy.
        if (currentWidth == targetWidth && currentHeight == targetHeight) {

            return srcImage;

        }

        // Two steps means each pass halves any side still above its target.
        return scaleImageIncrementally(srcImage, targetWidth, targetHeight, 2);
    }

    /**
     * Method to resize image
     * 
     * @param srcImage
     * @param targetWidth
     * @param targetHeight
     * @param interpolationHint
     * @return 
     */
    private BufferedImage scaleImage(BufferedImage srcImage, int targetWidth, int targetHeight,
                                             Object interpolationHint) {

        // The new canvas is RGB for an opaque source and ARGB otherwise. The whole source is then
        // drawn stretched onto it.
        BufferedImage scaledImage = this.getImage(srcImage, targetWidth, targetHeight);
        Graphics2D scaledGraphics = scaledImage.createGraphics();
        scaledGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolationHint);
        scaledGraphics.drawImage(srcImage, 0, 0, targetWidth, targetHeight, null);
        // Releases the graphics context once drawing is done.
        scaledGraphics.dispose();

        return scaledImage;

    }


    /**
    * Scales the image in steps, reducing each dimension by 1/steps per pass
    * until the target size is reached.
    * 
     * @param srcImage
     * @param targetWidth
     * @param targetHeight
     * @param steps
     * @return 
     */
    private BufferedImage scaleImageIncrementally(BufferedImage srcImage, int targetWidth, int targetHeight,int steps) {

        // For 1000x500 to 450x225, the first pass gives 500x250. In the second pass 250 drops
        // below 450 and 125 below 225, so both are clamped and the loop ends at 450x225.
        int currentWidth = srcImage.getWidth();
        int currentHeight = srcImage.getHeight();
    
        boolean scaled = false;
    
        do {
        
            if (currentWidth > targetWidth) {
            
                currentWidth -= (currentWidth / steps);
        
            }
        
            // The clamp stops a halving pass from going below the target. It also makes
            // enlargement happen in a single pass.
            if (currentWidth < targetWidth) {
            
                currentWidth = targetWidth;
        
            }
        
            if (currentHeight > targetHeight) {
            
                currentHeight -= (currentHeight / steps);
        
            }
        
            if (currentHeight < targetHeight) {
            
                currentHeight = targetHeight;
        
            }
        
            // scaled is false on the first pass, so the caller's original image is not flushed,
            // only the intermediate ones.
            if (scaled) 
            {
                //Flush the intermediate image so that each iteration does not hold much memory
                srcImage.flush();
            }   
    
            srcImage = scaleImage(srcImage, currentWidth, currentHeight, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            scaled = true;
        
        }
        while (currentWidth != targetWidth && currentHeight != targetHeight);
        
        return srcImage;
    
  }
  
    /**
     * Helper method for scaling.
     * 
     * @param srcImage
     * @param targetWidth
     * @param targetHeight
     * @return 
     */
  private BufferedImage getImage(BufferedImage srcImage, int targetWidth, int targetHeight) {

        // Non-positive sizes throw. For example, a 1-pixel-tall image scaled by 0.4 rounds its
        // height to 0 in resize.
        if (targetWidth > 0 && targetHeight > 0) {

            BufferedImage image = new BufferedImage(targetWidth, targetHeight, (srcImage.getTransparency() == Transparency.OPAQUE) ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
            
            return image;
        
        }

        throw new IllegalArgumentException("target width and height must be > 0 to scale the image");

    }
    
  
  /**
   * 
   * @param optionId Request Option Id
   * @param images	Images List
 * @throws Exception 
   */
    public void moveOptionImages(Long optionId,JSONArray images, UploadEntity imageEntity, Long userId) throws Exception {
  	
  	String separator = File.separator;
        // The portal id comes from the current thread, so the target folder depends on the portal
        // bound to this thread.
        Long portalId = MDHThreadLocal.getHelpdesk();
        // Files come from the user's inline upload folder for this entity and go to
        // custom/<portal>/<entity>/<optionId>.
        String source = ServiceDeskUtil.webContenPath + "inline"+separator+imageEntity.name+separator+userId.toString();
  	String target = CUSTOMDIR+portalId+separator+imageEntity.name+separator+optionId.toString();
  	File targetDir = new File(target);
  	if(!targetDir.exists())
  		targetDir.mkdirs();
  	
  	for (int i = 0; i < images.length(); i++) {
  		String imageName = images.getString(i);
  		// Only the text after the last "/" is kept, so "/inline/x/7/a.png" becomes "a.png".
  		imageName = imageName.substring(imageName.lastIndexOf("/")+1, imageName.length());
  		File srcImage = new File(source+File.separator+imageName);
  		// If the original is not in the upload folder, its resized copies are skipped as well.
  		if(!srcImage.exists()) continue;
  		
  		// The name splits at the last dot, so "photo.v2.png" gives name "photo.v2" and extension
  		// "png".
  		int index = imageName.lastIndexOf(".");
  		String name = imageName.substring(0,index);
  		String extension = imageName.substring(index+1, imageName.length());
  		
  		// The file is moved by renaming rather than copied, so it no longer stays in the upload
  		// folder.
  		File targetImage = new File(target+File.separator+imageName);
  		//Rename it to the target folder
  		srcImage.renameTo(targetImage); 
                
                //Rename the resized ones.
                for(int j=0 ; j<imageEntity.dimensions.length ; j++){
                    // Resized copies are named name_WxH.ext, so "a.png" with D100x80 is
                    // "a_100x80.png".
                    int width  = imageEntity.dimensions[j].width;
                    int height = imageEntity.dimensions[j].height;
                    srcImage = new File(source+File.separator+name+"_" + width + "x" + height+ "." + extension);
                    targetImage = new File(target+File.separator+name+"_" + width + "x" + height+ "." + extension);
                    srcImage.renameTo(targetImage);
                }
	}
	
}
    
  	public void deleteOptionImageDirectory(String directory) throws Exception{
    	File dirFile = new File(directory);
        
        //Only delete directories inside the custom directory
        if (dirFile.exists() && dirFile.getCanonicalPath().startsWith(CUSTOMDIR)){
                // Deletes the directory together with everything inside it.
                FileUtils.deleteDirectory(dirFile);
        }
    }
    
  
   
 
  /**
   * Delete the image directories of the given entities
   * 
   * @param entityIds
   * @param uploadEntity
   * @throws Exception 
   */
  
  public void removeImageDirectory(Long[] entityIds, ImageUtil.UploadEntity uploadEntity) throws Exception
  {
        // Builds one directory per id under the current portal and entity name. A directory that
        // does not exist is skipped by the exists check.
        for(int i=0; i<entityIds.length; i++)
        {   
            String directory = CUSTOMDIR+MDHThreadLocal.getHelpdesk()+File.separator+uploadEntity.name+ File.separator + entityIds[i];
            deleteOptionImageDirectory(directory);
        }
  }
  
  /**
   * Construct comma separated list of image names from image path
   * images - [/custom/new.jpg,/custom/new.pdf] -> output - new.jpg,new.pdf
   * @param imagesStr
   * @return
   * @throws Exception 
   */
  public String getImageNamesFromImgPath(String[] imagesStr) throws Exception{
      
      // A null or empty array returns null, not an empty string.
      String toRet = null;
      if(imagesStr != null){
      for (int i = 0; i < imagesStr.length; i++) {
          
          String image = imagesStr[i];
          image = image.trim();
          // Each entry is trimmed first, so " /custom/1/a.png " gives "a.png".
          String imageName = image.substring(image.lastIndexOf("/")+1, image.length());
          toRet = toRet == null ? imageName : toRet+","+imageName;
      }
      }
      return toRet;
      
  }

    /**
   * 	From comma separated image names construct comma separated 
   *    image uri
   * 
     * @param imagesEntity
     * 
     * images - new.jpg -> output - /custom/<portalId>/<entity name>/<optionId>/new.jpg
     * @return 
     */
    public String getImagesURIFromName(ImageUtil.UploadEntity imagesEntity, String images, Long optionId)
    {       String toRet = null;
            // Null images returns null. With portal 3, PRODUCT, option 12 and "a.png,b.png", the
            // result is "/custom/3/product/12/a.png,/custom/3/product/12/b.png".
            if(images != null)
            {   
                Long portalId = MDHThreadLocal.getHelpdesk();
                String imgWebPath = "/custom/"+ portalId + "/" + imagesEntity.name+"/" + optionId.toString() + "/";
                String imagesArr[] = images.split(",");
                for(int i=0 ; i< imagesArr.length ; i++)
                {
                    String imageURI = imgWebPath + imagesArr[i];
                    toRet = toRet == null ? imageURI : toRet+","+imageURI;
                }
            }
            return toRet;
    }
 

    /**
     * Brings the entity's images in line with an edit (the names before and after it, comma separated): those added
     * are moved from the signed-in user's uploads (moveOptionImages), those removed are deleted with their resized
     * copies.
     */
    public void handleUploadedImages(Long entityId, UploadEntity imageEntity, String oldImages, String images) throws Exception {
        // The result of Arrays.asList is fixed-size, which is enough because the lists are only
        // read. Old "a.png,b.png" and new "b.png,c.png" mean c.png is moved in and a.png is
        // deleted.
        List<String> before = oldImages == null ? new ArrayList<String>() : Arrays.asList(oldImages.split(","));
        List<String> after = images == null ? new ArrayList<String>() : Arrays.asList(images.split(","));
        JSONArray added = new JSONArray();
        for (String image : after) {
            if (!before.contains(image)) {
                added.put(image);
            }
        }
        if (added.length() > 0) {
            // Added files are taken from the signed-in user's upload folder, so that user's id is
            // passed to moveOptionImages.
            moveOptionImages(entityId, added, imageEntity, ServiceDeskUtil.getInstance().getUserId());
        }
        // The trailing separator lets image names be appended directly.
        String folder = CUSTOMDIR + MDHThreadLocal.getHelpdesk() + File.separator + imageEntity.name + File.separator + entityId + File.separator;
        for (String image : before) {
            if (!after.contains(image)) {
                new File(folder + image).delete();
                int dot = image.lastIndexOf('.');
                // With no dot in the name, or null dimensions, only the original is deleted. For
                // "a.png" under user_profile_pic, a_120x120.png and a_50x50.png are deleted as
                // well.
                for (Dimension dimension : dot < 0 || imageEntity.dimensions == null ? new Dimension[0] : imageEntity.dimensions) {
                    new File(folder + image.substring(0, dot) + "_" + dimension.width + "x" + dimension.height + image.substring(dot)).delete();
                }
            }
        }
    }
}
