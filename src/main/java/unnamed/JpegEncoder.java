package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Holds the image converted to YCbCr planes, padded to whole 8x8 blocks, plus the per-component
 * parameters an encoder reads.
 */
public final class JpegEncoder {
   
  String copyright;
  private Image image; 
  public int width;  //image width
  public int height;  // image height
  public int precision=8;  //bits per sample, usually 8
  public int numComponents=3;  //Y, Cb and Cr components
  public Object[] planes;  //converted data for each color component
  public int[] componentIds = { 1, 2, 3 };
  public int[] hSampling = { 1, 1, 1 };  //horizontal sampling,1=1xsamp. 2=2xsamp.
  public int[] vSampling = { 1, 1, 1 };  //vertical sampling,1=1xsamp. 2=2xsamp.
  public int[] quantTableIds = { 0, 1, 1 };  //quantization table to use for each component
  public int[] dcTableIds = { 0, 1, 1 };
  public int[] acTableIds = { 0, 1, 1 };
  private boolean[] hPadded;
  private boolean[] vPadded;
  public int spectralStart=0;
  public int spectralEnd=63;
  public int successiveHigh=0;
  public int successiveLow=0;
   
  private int[] paddedWidths;
  private int[] paddedHeights;
  private int maxHSampling;
  private int maxVSampling;
  public int[] blocksX; //array containing number of X block in each component
  public int[] blocksY; //array containing number of Y block in each component


  /**
   * The arrays are sized from numComponents before initPlanes fills them.
   */
  public JpegEncoder(final Image image) 
  {  
    planes = new Object[numComponents];
    hPadded = new boolean[numComponents];
    vPadded = new boolean[numComponents];
    paddedWidths = new int[numComponents];
    paddedHeights = new int[numComponents];
    blocksX = new int[numComponents];
    blocksY = new int[numComponents];

    this.image = image;
    width = image.getWidth();
    height = image.getHeight();
    copyright = "JPEG Encoder Copyright 1998, Alex M. Sample and Sample Works.  ";
    initPlanes();
  }

  private void initPlanes() 
  {
    //Rgb image
    int[] pixels = new int[width * height];
    // The scan length equals width, so pixels are row-major and pixelIndex below equals y * width
    // + x.
    image.getRGB( pixels, 0, width, 0, 0, width, height );

    maxHSampling = 1;
    maxVSampling = 1;

    // With the default factors the maximum is 1, so the divisions below leave sizes unchanged.
    for (int i = 0; i < numComponents; i++) {
      maxHSampling = Math.max(maxHSampling, hSampling[i]);
      maxVSampling = Math.max(maxVSampling, vSampling[i]);
    }

    //set up padded width and height for case of non-int block number
    //in either x or y direction
    for (int i = 0; i < numComponents; i++) {

      // Rounds up to a multiple of 8. A width of 100 gives ceil(12.5) = 13 blocks, or 104 pixels.
      int tempWidth = (width%8 !=0)?((int)Math.ceil(width/8.0))<<3:width;
      //adjust for fact that some components are not sampled as often
      paddedWidths[i] = (tempWidth/maxHSampling)*hSampling[i];

      // With every sampling factor at 1, this flags exactly the sizes not divisible by 8.
      if(paddedWidths[i] != (width/maxHSampling)*hSampling[i]) hPadded[i] = true;
        //calculate number of modulus x blocks
        blocksX[i]=(int)Math.ceil(paddedWidths[i]/8.0);

      int tempHeight = (height%8 != 0)?((int)Math.ceil(height/8.0))<<3:height;
      //adjust for fact that some components are not sampled as often
      paddedHeights[i] = (tempHeight/maxVSampling)*vSampling[i];
      if (paddedHeights[i] != (height/maxVSampling)*vSampling[i]) vPadded[i] = true;
        //calculate number of modulus y blocks
        blocksY[i] = (int)Math.ceil(paddedHeights[i]/8.0);
  
    }
    
    
    // Create raw data interleaved array
    float[][] yPlane = new float[paddedHeights[0]][paddedWidths[0]];
    // All three planes take component 0's padded size. Cells outside the image stay 0.
    float[][] cbPlane = new float[paddedHeights[0]][paddedWidths[0]];
    float[][] crPlane = new float[paddedHeights[0]][paddedWidths[0]];
    int pixelIndex=0;
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        //Get the RGB values
        int redValue = (pixels[pixelIndex] >> 16) & 0x000000FF;
        // Alpha in the top byte is ignored.
        int greenValue = (pixels[pixelIndex] >> 8) & 0x000000FF;
        int blueValue = pixels[pixelIndex] & 0x000000FF;
  
        //Do the YCbCr color conversion
        yPlane[y][x] = (float)( 0.299*redValue + 0.587*greenValue  + 0.114*blueValue);
        // JFIF YCbCr conversion. The chroma values are shifted by 128 to centre them in 0..255.
        cbPlane[y][x] = 128 + (float)(-0.16874*redValue - 0.33126*greenValue + 0.5 * blueValue );
        crPlane[y][x] = 128 + (float)(0.5*redValue - 0.41869*greenValue - 0.08131*blueValue );
        pixelIndex++;
      }
    }

    planes[0]=yPlane;
    planes[1]=cbPlane;
    planes[2]=crPlane;

  }

}
